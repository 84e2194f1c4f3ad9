/*
 * Shows the language choices as an indented column inside an animated-visibility scope, with one
 * LangOption for each language. Each option receives the current value from the shared language
 * state. Its select handler is a ThemeLanguageSelectHandler built from the click callback, the
 * language state, the expanded-section state and a branch number. The panel keeps no state of its
 * own: both MutableState objects belong to the caller and are only read or passed on here.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The three constructor values are passed unchanged into every handler this panel creates.
 */
class LanguageOptionsPanel(
    private val onClick: () -> Unit,
    private val selectedLanguage: MutableState<String>,
    private val expandedSection: MutableState<String?>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Uses the same padding and arrangement as ThemeOptionsPanel, so the two panels line up.
        Column(
            modifier = Modifier.padding(start = 50.dp, end = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Each option reads selectedLanguage.value during composition, so a language change
            // recomposes the column and updates which option is marked.
            // Handler branches 3 to 7 follow the listed order system, zh, en, ja, ko; reordering
            // options means re-pairing these numbers.
            LangOption(
                label = "跟随系统",
                value = "system",
                selected = selectedLanguage.value,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, expandedSection, 3)
            )
            LangOption(
                label = "中文",
                value = "zh",
                selected = selectedLanguage.value,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, expandedSection, 4)
            )
            LangOption(
                label = "English",
                value = "en",
                selected = selectedLanguage.value,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, expandedSection, 5)
            )
            LangOption(
                label = "日本語",
                value = "ja",
                selected = selectedLanguage.value,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, expandedSection, 6)
            )
            LangOption(
                label = "한국어",
                value = "ko",
                selected = selectedLanguage.value,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, expandedSection, 7)
            )
        }
    }
}

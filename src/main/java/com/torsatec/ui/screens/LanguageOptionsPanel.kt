package com.torsatec.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LanguageOptionsPanel(
    private val onClick: () -> Unit,
    private val selectedLanguage: MutableState<String>,
    private val stateHolder: MutableState<String?>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.padding(start = 50.dp, end = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Each option reads selectedLanguage.value during composition, so a language change
            // recomposes the column and updates which option is marked.
            val value = selectedLanguage.value
            // Handler branches 3 to 7 follow the listed order system, zh, en, ja, ko; reordering
            // options means re-pairing these numbers.
            LangOption(
                label = "跟随系统",
                value = "system",
                selected = value,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, stateHolder, 3)
            )
            val value2 = selectedLanguage.value
            LangOption(
                label = "中文",
                value = "zh",
                selected = value2,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, stateHolder, 4)
            )
            val value3 = selectedLanguage.value
            LangOption(
                label = "English",
                value = "en",
                selected = value3,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, stateHolder, 5)
            )
            val value4 = selectedLanguage.value
            LangOption(
                label = "日本語",
                value = "ja",
                selected = value4,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, stateHolder, 6)
            )
            val value5 = selectedLanguage.value
            LangOption(
                label = "한국어",
                value = "ko",
                selected = value5,
                onSelect = ThemeLanguageSelectHandler(onClick, selectedLanguage, stateHolder, 7)
            )
        }
    }
}

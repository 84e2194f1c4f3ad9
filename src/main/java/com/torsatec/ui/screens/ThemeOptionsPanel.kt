/*
 * Shows the theme choices as an indented column inside an animated-visibility scope. The system,
 * light and dark options send selection through ThemeLanguageSelectHandler, using the click
 * callback, the theme state and the expanded-section state. The custom-image option instead uses
 * PickerOrAlphaLambda with kind 0, which launches an image-only photo picker and clears the
 * expanded section. Which option is marked comes from the theme state, which the caller owns.
 */
package com.torsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ThemeOptionsPanel(
    private val onClick: () -> Unit,
    private val themeState: MutableState<String>,
    private val expandedSection: MutableState<String?>,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.padding(start = 50.dp, end = 16.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Each option reads themeState.value during composition, so changing the theme
            // recomposes this column and moves the selection.
            // The last handler argument picks its branch: theme options use 0 to 2 and language
            // options 3 to 7, so the numbers must stay distinct.
            ThemeOption(
                label = "跟随系统",
                value = "system",
                selected = themeState.value,
                onSelect = ThemeLanguageSelectHandler(onClick, themeState, expandedSection, 0)
            )
            ThemeOption(
                label = "浅色",
                value = "light",
                selected = themeState.value,
                onSelect = ThemeLanguageSelectHandler(onClick, themeState, expandedSection, 1)
            )
            ThemeOption(
                label = "深色",
                value = "dark",
                selected = themeState.value,
                onSelect = ThemeLanguageSelectHandler(onClick, themeState, expandedSection, 2)
            )
            // This handler neither writes themeState nor calls onClick; it only launches the
            // picker and sets expandedSection to null.
            ThemeOption(
                label = "自定义图片",
                value = "custom",
                selected = themeState.value,
                onSelect = PickerOrAlphaLambda(0, launcher, expandedSection)
            )
        }
    }
}

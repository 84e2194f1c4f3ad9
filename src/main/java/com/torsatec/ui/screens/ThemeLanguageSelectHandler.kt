package com.torsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.torsatec.util.AppSettings

class ThemeLanguageSelectHandler(
    private val onSelected: () -> Unit,
    private val selectedValue: MutableState<String>,
    private val expanded: MutableState<String?>,
    private val selectorKind: Int, // 0..2 = theme, else language
) : (String) -> Unit {
    override fun invoke(selected: String) {
        selectedValue.value = selected
        // Kinds 0, 1 and 2 all save a theme mode, which clears the custom background image; any
        // other value saves a language.
        when (selectorKind) {
            0, 1, 2 -> { AppSettings.themeMode = selected; AppSettings.bgImageUri = null }
            else -> AppSettings.language = selected
        }
        onSelected()
        // Cleared last, after saving and running onSelected.
        expanded.value = null
    }
}

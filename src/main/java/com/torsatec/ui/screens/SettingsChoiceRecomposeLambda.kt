package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

/**
 * Holds LangOption's arguments so the option can be invoked later as a composable.
 */
class SettingsChoiceRecomposeLambda(private val label: String, private val value: String, private val currentValue: String, private val onClick: (String) -> Unit) {
    @Composable
    operator fun invoke() {
        LangOption(label, value, currentValue, onClick)
    }
}

/*
 * A composable function object that renders a ThemeOption from label, value, currentValue and
 * onChange. This lets the option be passed where a plain composable lambda is expected.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

class SettingFieldLambda(
    private val label: String,
    private val value: String,
    private val currentValue: String,
    private val onChange: (String) -> Unit,
    private val description: Int
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ThemeOption(label, value, currentValue, onChange)
    }

}

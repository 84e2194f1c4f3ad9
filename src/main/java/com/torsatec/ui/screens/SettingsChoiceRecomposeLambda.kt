package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

/**
 * Private, so only code in this file can call it.
 */
@Composable
private fun LangOption(label: String, value: String, currentValue: String, onClick: (String) -> Unit) {
}

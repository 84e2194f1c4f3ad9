package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The checked state and its change callback are optional and default to null.
 */
@Composable
fun SettingsRow(icon: ImageVector, label: String, value: String, enabled: Boolean, onClick: () -> Unit, checked: Boolean? = null, onCheckedChange: ((Boolean) -> Unit)? = null) {
}

/*
 * Stores a settings row's arguments so the row can be drawn later as a composable by invoking the
 * object.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

class IconCardRecomposeLambda(private val icon: ImageVector, private val label: String, private val value: String, private val showArrow: Boolean, private val onClick: () -> Unit, private val checked: Boolean? = null, private val onCheckedChange: ((Boolean) -> Unit)? = null) {
    @Composable
    operator fun invoke() {
        // Null checked and onCheckedChange pass through unchanged to SettingsRow.
        SettingsRow(icon, label, value, showArrow, onClick, checked, onCheckedChange)
    }
}

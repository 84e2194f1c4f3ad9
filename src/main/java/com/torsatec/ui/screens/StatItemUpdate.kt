package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Holds StatItem's arguments so the item can be invoked later as a composable.
 */
class StatItemUpdate(private val value: String, private val label: String, private val color: Color) {
    @Composable
    operator fun invoke() {
        StatItem(value, label, color)
    }
}

package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

/**
 * Holds SubItemRow's arguments so the row can be invoked later as a composable.
 */
class SubItemRowUpdate(private val name: String, private val detail: String, private val passed: Boolean) {
    @Composable
    operator fun invoke() {
        SubItemRow(name, detail, passed)
    }
}

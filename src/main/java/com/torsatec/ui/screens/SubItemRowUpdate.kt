package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun SubItemRow(name: String, detail: String, flagged: Boolean) {
}

package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun StatItem(value: String, label: String, color: Color) {
}

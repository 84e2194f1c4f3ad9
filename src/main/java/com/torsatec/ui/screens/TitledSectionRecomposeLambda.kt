package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun SectionCard(title: String, content: @Composable () -> Unit) {
}

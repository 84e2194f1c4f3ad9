package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun AppInfoCard(appSignature: String) {
}

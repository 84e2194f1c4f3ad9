package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The modifier has no default, so every caller must pass one.
 */
@Composable
fun DeviceInfoCard(label: String, value: String, modifier: Modifier) {
}

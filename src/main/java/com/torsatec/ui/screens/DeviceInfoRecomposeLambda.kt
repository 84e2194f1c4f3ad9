package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun DeviceInfoGrid(model: String, kernel: String, osVersion: String, securityPatch: String) {
}

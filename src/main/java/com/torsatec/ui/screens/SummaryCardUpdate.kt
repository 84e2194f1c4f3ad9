package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

/**
 * No relation between total and the three counts is enforced here.
 */
@Composable
fun SummaryCard(
    total: Int, detected: Int, suspicious: Int, clean: Int,
    durationText: String,
) {
}

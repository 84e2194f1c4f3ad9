/*
 * Keeps the counts and duration text, then passes them in order to SummaryCard when invoked.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

class SummaryCardUpdate(
    private val total: Int, private val detected: Int, private val suspicious: Int, private val clean: Int,
    private val durationText: String,
) {
    @Composable
    operator fun invoke() {
        SummaryCard(total, detected, suspicious, clean, durationText)
    }
}

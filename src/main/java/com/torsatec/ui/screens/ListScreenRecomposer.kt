/*
 * A composable wrapper that forwards the stored scan name, progress counters and item states to
 * ScanContent.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

class ListScreenRecomposer(
    private val currentName: String,
    private val current: Int,
    private val total: Int,
    private val items: List<ScanItemState>,
    private val changedFlags: Int
) {
    @Composable
    operator fun invoke() {
        ScanContent(currentName, current, total, items)
    }
}

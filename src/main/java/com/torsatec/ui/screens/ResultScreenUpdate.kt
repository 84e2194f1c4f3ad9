/*
 * Holds a result list, a duration in milliseconds and a back callback, and draws ResultScreen with
 * them when invoked.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

internal class ResultScreenUpdate(
    private val items: List<app.main.RuleResult>,
    private val durationMs: Long,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        ResultScreen(items, durationMs, onBack)
    }
}

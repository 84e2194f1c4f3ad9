package com.torsatec.ui.screens

data class CompleteScanResult(
    val results: List<Any?>,
    val durationMs: Long,
) : MessageBatchBase() {
    /**
     * Replaces the generated data-class text with a shorter "Complete" prefix.
     */
    override fun toString(): String = "Complete(results=$results, durationMs=$durationMs)"
}

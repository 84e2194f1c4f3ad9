/*
 * Holds the detector-result pairs and the duration of a finished scan as one scan UI state.
 */
package com.torsatec.ui.screens

import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector

data class CompleteScanResult(
    val results: List<Pair<IDetector, DetectorResult>>,
    val durationMs: Long,
) : ScanUiState() {
    override fun toString(): String = "Complete(results=$results, durationMs=$durationMs)"
}

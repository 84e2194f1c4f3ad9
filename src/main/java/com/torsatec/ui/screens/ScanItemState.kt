package com.torsatec.ui.screens

import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector

/**
 * Data class equality compares detector, result and phase. The result may be null.
 */
data class ScanItemState(
    val detector: IDetector,
    val result: DetectorResult?,
    val phase: CheckPhase,
)

package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector

@Composable
fun DetectorRowContent(
    detector: IDetector,
    result: DetectorResult,
    checked: Boolean,
    checkedStates: SnapshotStateMap<String, Boolean>
) {
    ResultDetectorCard(
        detector = detector,
        result = result,
        expanded = checked,
        onToggle = { checkedStates[detector.id] = !checked }
    )
}

/*
 * Renders one detector's result card and, on toggle, flips that detector's entry, keyed by its id,
 * in the shared expanded-state map.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector

@Composable
fun DetectorRowContent(
    detector: IDetector,
    result: DetectorResult,
    expanded: Boolean,
    expandedStates: SnapshotStateMap<String, Boolean>
) {
    // The toggle stores the negation of the expanded argument, so callers must pass this id's
    // current map value.
    ResultDetectorCard(
        detector = detector,
        result = result,
        expanded = expanded,
        onToggle = { expandedStates[detector.id] = !expanded }
    )
}

/*
 * Waits one second, then passes the scan's result pairs and duration to the callback.
 */
package com.torsatec.ui.screens

import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import kotlinx.coroutines.delay

internal suspend fun DelayedCallbackJob(
    callback: (List<Pair<IDetector, DetectorResult>>, Long) -> Unit,
    source: CompleteScanResult
) {
    // Because delay suspends, cancelling the coroutine during this wait skips the callback.
    delay(1000L)
    callback(source.results, source.durationMs)
}

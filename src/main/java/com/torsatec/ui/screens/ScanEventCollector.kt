package com.torsatec.ui.screens

import com.torsatec.core.models.DetectorResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

/**
 * Turns scan events into state on holder. items seeds the list only until a ScanningState exists,
 * and startTime is used for the elapsed time.
 */
class ScanEventCollector(
    private val holder: DetectionViewModel,
    private val items: ArrayList<ScanItemState>,
    private val startTime: Long
) : FlowCollector<ScanEventBase> {

    override suspend fun emit(value: ScanEventBase) {
        handleEvent(value)
    }

    private suspend fun handleEvent(event: ScanEventBase) {
        // Let other coroutines run before the state is updated
        yield()

        when (event) {
            is ScanEvent.CheckingStarted -> handleCheckingStarted(event)
            is ScanEvent.DetectorFinished -> handleDetectorFinished(event)
            is ScanEvent.ScanCompleted -> handleScanCompleted(event)
        }
    }

    private fun handleCheckingStarted(event: ScanEvent.CheckingStarted) {
        val currentState = holder.state.value
        val currentItems = if (currentState is ScanningState) {
            currentState.items.map {
                // Rows are matched by name here but by id when a detector finishes. Detectors that
                // share a name all switch to Checking.
                if (it.detector.name == event.name) it.copy(status = CheckPhase.Checking) else it
            }
        } else {
            items.map {
                if (it.detector.name == event.name) it.copy(status = CheckPhase.Checking) else it
            }
        }
        holder.state.value = ScanningState(event.name, event.current, event.total, currentItems)
    }

    private fun handleDetectorFinished(event: ScanEvent.DetectorFinished) {
        val detector = event.detector
        val detectorResult = event.result

        val currentState = holder.state.value
        val currentItems = if (currentState is ScanningState) {
            val items = currentState.items
            // A result for a detector missing from the list is appended rather than dropped.
            val exists = items.any { it.detector.id == detector.id }
            if (exists) {
                items.map { item ->
                    if (item.detector.id == detector.id) {
                        item.copy(
                            result = detectorResult,
                            status = if (detectorResult is DetectorResult.Skipped) CheckPhase.Skipped else CheckPhase.Done
                        )
                    } else {
                        item
                    }
                }
            } else {
                items + ScanItemState(
                    detector = detector,
                    result = detectorResult,
                    status = if (detectorResult is DetectorResult.Skipped) CheckPhase.Skipped else CheckPhase.Done
                )
            }
        } else {
            // With no prior ScanningState, the list holds only this detector and the seeded items
            // are not used.
            listOf(
                ScanItemState(
                    detector = detector,
                    result = detectorResult,
                    status = if (detectorResult is DetectorResult.Skipped) CheckPhase.Skipped else CheckPhase.Done
                )
            )
        }

        holder.state.value = ScanningState(
            currentName = detector.name,
            current = event.current,
            total = event.total,
            items = currentItems
        )
    }

    private fun handleScanCompleted(event: ScanEvent.ScanCompleted) {
        // For example, startTime 1000 and a current time of 3500 give 2500 ms.
        val elapsedTimeMs = System.currentTimeMillis() - startTime
        holder.state.value = CompleteScanResult(event.results, elapsedTimeMs)
    }
}

/*
 * Applies each scan event from the detection flow to the view model's state. Progress events
 * become a Scanning snapshot of per-detector items, and the completion event becomes the final
 * result. Each event yields first and is then dispatched by type. Check-start and item-done events
 * rebuild the item list from the current Scanning state when one exists. Completion replaces that
 * state with the results and the elapsed milliseconds. Every handler reads and then writes
 * holder.state.value, so events must be applied one at a time, in emission order.
 */
package com.torsatec.ui.screens

import app.detect.CheckingEvent
import app.detect.CompleteEvent
import app.detect.ItemDoneEvent
import app.detect.ScanEvent
import com.torsatec.core.models.DetectorResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

/**
 * Turns scan events into state on holder. items seeds the list only until a Scanning state exists,
 * and startTime is used for the elapsed time.
 */
class ScanEventCollector(
    private val holder: DetectionViewModel,
    private val items: ArrayList<ScanItemState>,
    private val startTime: Long
) : FlowCollector<ScanEvent> {

    override suspend fun emit(value: ScanEvent) {
        handleEvent(value)
    }

    private suspend fun handleEvent(event: ScanEvent) {
        // Let other coroutines run before the state is updated
        yield()

        // A ScanEvent of any other type leaves the state unchanged.
        when (event) {
            is CheckingEvent -> handleCheckingStarted(event)
            is ItemDoneEvent -> handleDetectorFinished(event)
            is CompleteEvent -> handleScanCompleted(event)
        }
    }

    /**
     * Items are matched by detector name, so every item sharing the event's name is marked
     * Checking. The new Scanning state takes its name and counters from the event.
     */
    private fun handleCheckingStarted(event: CheckingEvent) {
        val currentState = holder.state.value
        val currentItems = if (currentState is Scanning) {
            currentState.items.map {
                if (it.detector.name == event.name) it.copy(phase = CheckPhase.Checking) else it
            }
        } else {
            items.map {
                if (it.detector.name == event.name) it.copy(phase = CheckPhase.Checking) else it
            }
        }
        holder.state.value = Scanning(event.name, event.current, event.total, currentItems)
    }

    /**
     * Items are matched by detector id. A matching item receives the result, while an unknown
     * detector is appended, so a result for C on items A and B gives A, B, C. Skipped results map
     * to the Skipped phase and anything else to Done.
     */
    private fun handleDetectorFinished(event: ItemDoneEvent) {
        val detector = event.detector
        val detectorResult = event.result

        val currentState = holder.state.value
        val currentItems = if (currentState is Scanning) {
            val items = currentState.items
            val exists = items.any { it.detector.id == detector.id }
            if (exists) {
                items.map { item ->
                    if (item.detector.id == detector.id) {
                        item.copy(
                            result = detectorResult,
                            phase = if (detectorResult is DetectorResult.Skipped) CheckPhase.Skipped else CheckPhase.Done
                        )
                    } else {
                        item
                    }
                }
            } else {
                items + ScanItemState(
                    detector = detector,
                    result = detectorResult,
                    phase = if (detectorResult is DetectorResult.Skipped) CheckPhase.Skipped else CheckPhase.Done
                )
            }
        } else {
            // With no prior Scanning state, the list holds only this detector and the seeded items
            // are not used.
            listOf(
                ScanItemState(
                    detector = detector,
                    result = detectorResult,
                    phase = if (detectorResult is DetectorResult.Skipped) CheckPhase.Skipped else CheckPhase.Done
                )
            )
        }

        holder.state.value = Scanning(
            currentName = detector.name,
            current = event.current,
            total = event.total,
            items = currentItems
        )
    }

    private fun handleScanCompleted(event: CompleteEvent) {
        // Elapsed time is measured in wall-clock milliseconds, so startTime must come from the
        // same clock base.
        val elapsedTimeMs = System.currentTimeMillis() - startTime
        holder.state.value = CompleteScanResult(event.results, elapsedTimeMs)
    }
}

package com.torsatec.ui.screens

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DetectionViewModelTest {
    @Test
    fun startDetectionRunsEveryRegisteredDetectorInPriorityOrder() {
        val vm = DetectionViewModel()
        // Detectors run on Dispatchers.IO and need nothing from the main looper, so blocking it is safe.
        runBlocking { withTimeout(50_000) { vm.startDetection(RuntimeEnvironment.getApplication()) } }
        val done = vm.scanState.value
        assertTrue(done.toString().take(300), done is CompleteScanResult)
        val detectors = (done as CompleteScanResult).results.map { it.first }
        // 79 Kotlin detectors and the two Java ones, each once, in the order they ran: by priority.
        assertEquals(81, detectors.size)
        assertEquals(81, detectors.map { it.id }.toSet().size)
        assertEquals(detectors.sortedBy { it.priority }.map { it.id }, detectors.map { it.id })
    }
}

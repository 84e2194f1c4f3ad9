package com.torsatec.ui.screens

import app.detect.ScanFlow
import app.detect.ScanRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

suspend fun scanTask(
    scanner: ScanRequest,
    holder: DetectionViewModel,
    results: ArrayList<ScanItemState>,
    startTime: Long
) {
    // The producer runs on IO while state writes stay in the caller's context. Any Throwable but a
    // cancellation, which goes on to the caller, becomes ErrorState, with fallback text when the
    // message is null.
    try {
        flow { ScanFlow(scanner).collect(this) }
            .flowOn(Dispatchers.IO)
            .collect(ScanEventCollector(holder, results, startTime))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        holder.state.value = ErrorState("检测过程中发生异常: ${e.message ?: "未知错误"}")
    }
}

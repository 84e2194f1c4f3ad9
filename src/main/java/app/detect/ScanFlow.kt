package app.detect

import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withTimeout

class ScanFlow(private val request: ScanRequest) {
    suspend fun collect(collector: FlowCollector<ScanEvent>) {
        val total = request.detectors.size
        // One ScanContext is shared by every detector in this scan.
        val scanContext = ScanContext.createSafe()
        val results = mutableListOf<Pair<IDetector, DetectorResult>>()
        val iter = request.detectors.iterator()
        var current = 0
        while (iter.hasNext()) {
            val detector = iter.next()
            // Post-increment: for the first of 3 detectors, Checking reports 0 and ItemDone
            // reports 1.
            collector.emit(CheckingEvent(detector.name, current++, total))
            // A timeout or any other throwable but a cancellation becomes Skipped, so one
            // detector can't end the scan.
            val result = try {
                withTimeout(detector.timeout) { detector.detect(request.context, scanContext) }
            } catch (e: TimeoutCancellationException) {
                DetectorResult.Skipped("检测超时")
            } catch (e: CancellationException) {
                // The scan itself was cancelled: stop here instead of going on to the next detector.
                throw e
            } catch (e: Throwable) {
                DetectorResult.Skipped("异常: " + e.message)
            }
            results.add(detector to result)
            collector.emit(ItemDoneEvent(detector, result, current, total))
        }
        // Emitted once, after every detector, with results in list order.
        collector.emit(CompleteEvent(results))
    }
}

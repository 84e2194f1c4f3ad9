/*
 * Final scan event carrying each detector paired with its result, in run order.
 */
package app.detect

import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector

data class CompleteEvent(val results: List<Pair<IDetector, DetectorResult>>) : ScanEvent() {
    override fun toString(): String = "Complete(results=$results)"
}

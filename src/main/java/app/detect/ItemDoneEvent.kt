/*
 * Event sent once a detector finishes or is skipped; here current is one-based, so the first
 * detector reports 1 of total.
 */
package app.detect

import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector

data class ItemDoneEvent(val detector: IDetector, val result: DetectorResult, val current: Int, val total: Int) : ScanEvent() {
    override fun toString(): String = "ItemDone(detector=$detector, result=$result, current=$current, total=$total)"
}

/*
 * Orders scan objects by one of four rules picked by kind, casting both arguments to the type that
 * rule expects, so mixing kind and argument type throws ClassCastException. Kind 1 puts the worst
 * detector results first; kind 2 puts failing scan items first and fully passed ones last.
 */
package app.detect

import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.ui.screens.CheckPhase
import com.torsatec.ui.screens.ScanItemState
import sorting.SortKey

// kind: 0 = detector priority, 1 = worst status first, 2 = scan item state, else = sort key
class ResultComparator(val kind: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // fail < warning < skipped < not finished / no result < all passed
        fun statusVal(item: ScanItemState): Int {
            val r = item.result
            // A Pending or Checking item gets 3 whatever its result, tying with finished items
            // whose result is neither Skipped nor Success.
            return if (item.phase == CheckPhase.Pending || item.phase == CheckPhase.Checking) 3
            else if (r is DetectorResult.Skipped) 2
            else if (r is DetectorResult.Success) {
                // Any FAIL outranks warnings; a Success with no items or only PASS items gets 4.
                if (r.items.any { it.status == DetectionStatus.FAIL }) 0
                else if (r.items.any { it.status == DetectionStatus.WARNING }) 1
                else 4
            } else 3
        }
        return when (kind) {
            // Ascending, so lower priority values sort first.
            0 -> (a as IDetector).priority.compareTo((b as IDetector).priority)
            1 -> {
                val ap = a as Pair<*, *>
                val bp = b as Pair<*, *>
                // Rank is the worst item status (FAIL 3, WARNING 2, PASS 1), so items [PASS, FAIL]
                // give 3; an empty Success gives 0, and Skipped gives 2, tying with a warning.
                val aMax = when (val r = ap.second as DetectorResult) { is DetectorResult.Success -> r.items.maxOfOrNull { when (it.status) { DetectionStatus.FAIL -> 3; DetectionStatus.WARNING -> 2; DetectionStatus.PASS -> 1 } } ?: 0; is DetectorResult.Skipped -> 2 }
                val bMax = when (val r = bp.second as DetectorResult) { is DetectorResult.Success -> r.items.maxOfOrNull { when (it.status) { DetectionStatus.FAIL -> 3; DetectionStatus.WARNING -> 2; DetectionStatus.PASS -> 1 } } ?: 0; is DetectorResult.Skipped -> 2 }
                // descending: the worst result comes first
                bMax.compareTo(aMax)
            }
            2 -> statusVal(a as ScanItemState).compareTo(statusVal(b as ScanItemState))
            else -> (a as SortKey).value.compareTo((b as SortKey).value)
        }
    }
}

/*
 * Renders ResultScreen inside a bare ComponentActivity with chosen detector results and reads it
 * through ScreenTree. It checks the summary counts, the duration text, the card order, expanding
 * cards and both back paths. Another test sorts detectors, results and scan states with
 * ResultComparator kinds 0, 1 and 2, and a third checks the duration format. show idles 300 ms
 * after setContent so the first composition has run before anything is read.
 */
package com.torsatec.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.detect.ResultComparator
import com.torsatec.ScreenTree
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.detectors.process.TracerPidDetector
import com.torsatec.detectors.property.DebuggableDetector
import com.torsatec.detectors.root.MagiskDetector
import com.torsatec.detectors.root.SuBinaryDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    /**
     * Every item is MEDIUM with a detail of its name plus " detail", so detail rows can be found
     * by name.
     */
    private fun item(name: String, status: DetectionStatus, diagnostic: Boolean = false) =
        DetectionItem(name, status, "$name detail", Severity.MEDIUM, diagnostic)

    private fun show(results: List<Pair<IDetector, DetectorResult>>, durationMs: Long, onBack: () -> Unit = {}): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ResultScreen(results, durationMs, onBack) }
        ScreenTree.idle(300)
        return activity
    }

    /** The number shown above a StatItem's label. */
    private fun stat(texts: List<String>, label: String) = texts[texts.indexOf(label) - 1]

    @Test
    fun resultScreenShowsTotalsExpandsCardsAndGoesBack() {
        val results: List<Pair<IDetector, DetectorResult>> = listOf(
            MagiskDetector() to DetectorResult.Success(emptyList()),
            SuBinaryDetector() to DetectorResult.Skipped("无root权限"),
            DebuggableDetector() to DetectorResult.Success(listOf(
                item("pass-item", DetectionStatus.PASS), item("warn-a", DetectionStatus.WARNING),
                item("warn-b", DetectionStatus.WARNING), item("fail-item", DetectionStatus.FAIL),
                item("diag-item", DetectionStatus.FAIL, diagnostic = true))),
            TracerPidDetector() to DetectorResult.Success(listOf(item("diag-only", DetectionStatus.WARNING, diagnostic = true))),
        )
        var back = 0
        val activity = show(results, 1234) { back++ }
        // Traced counts: total 6 is Magisk's empty Success, SuBinary's Skipped and Debuggable's
        // four non-diagnostic items. Safe 2 is the empty Success plus pass-item, risk 3 is the
        // Skipped plus two warnings, and danger 1 is fail-item. TracerPid's only item is
        // diagnostic and adds nothing.
        val t = ScreenTree.texts(activity)
        // Empty Success = 1 safe, Skipped = 1 risk, diagnostic items nowhere.
        assertEquals(listOf("6", "2", "3", "1"), listOf("总检测项", "安全", "风险", "危险").map { stat(t, it) })
        assertTrue(t.toString(), "检测耗时: 1.234s" in t)
        // The card holding a FAIL is listed above Magisk's, and its items stay off screen until
        // the card is tapped.
        assertTrue(t.indexOf("Debuggable检测") < t.indexOf("Magisk检测"))
        assertFalse("fail-item" in t)

        // The tap lands on the nearest clickable node holding the card title, which toggles the
        // card open.
        ScreenTree.click(activity, "Debuggable检测")
        ScreenTree.idle(500)
        val open = ScreenTree.texts(activity)
        // ✓, ! and ✗ are the marks shown for PASS, WARNING and FAIL rows; details show for each
        // row, while the diagnostic FAIL stays hidden.
        for (row in listOf("✓", "pass-item", "pass-item detail", "!", "warn-a", "✗", "fail-item", "fail-item detail")) {
            assertTrue("$row missing in $open", row in open)
        }
        assertFalse("diag-item" in open)

        // An expanded Skipped card shows its reason text.
        ScreenTree.click(activity, "su二进制文件扫描")
        ScreenTree.idle(500)
        assertTrue("无root权限" in ScreenTree.texts(activity))

        // The 返回 button and the system back dispatcher each call onBack once.
        ScreenTree.click(activity, "返回")
        assertEquals(1, back)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, back)
    }

    @Test
    fun comparatorKindsOrderByPriorityWorstFirstAndScanState() {
        val magisk = MagiskDetector(); val su = SuBinaryDetector(); val debuggable = DebuggableDetector()
        // Kind 0 compares detectors alone; the expected list fixes su ahead of Magisk ahead of
        // Debuggable whatever the input order.
        assertEquals(listOf(su, magisk, debuggable), listOf(debuggable, magisk, su).sortedWith(ResultComparator(0)))

        val empty = DetectorResult.Success(emptyList())
        val pass = DetectorResult.Success(listOf(item("p", DetectionStatus.PASS)))
        val warn = DetectorResult.Success(listOf(item("p", DetectionStatus.PASS), item("w", DetectionStatus.WARNING)))
        val fail = DetectorResult.Success(listOf(item("w", DetectionStatus.WARNING), item("f", DetectionStatus.FAIL)))
        val skipped = DetectorResult.Skipped("skip")
        // Worst first; Skipped ties with WARNING (stable order), a PASS outranks an empty Success.
        val pairs = listOf(empty, pass, skipped, warn, fail).map { magisk to it }
        assertEquals(listOf(fail, skipped, warn, pass, empty), pairs.sortedWith(ResultComparator(1)).map { it.second })

        // Scan states: fail, warning, skipped, unfinished (phase wins over a held result), passed.
        val states = listOf(
            ScanItemState(magisk, empty, CheckPhase.Done),
            ScanItemState(magisk, fail, CheckPhase.Checking),
            ScanItemState(magisk, skipped, CheckPhase.Done),
            ScanItemState(magisk, warn, CheckPhase.Done),
            ScanItemState(magisk, fail, CheckPhase.Done),
        )
        // states[1] holds a FAIL but sorts after the skipped state, because its phase is still
        // Checking.
        assertEquals(listOf(states[4], states[3], states[2], states[1], states[0]), states.sortedWith(ResultComparator(2)))
    }

    @Test
    fun durationShowsMillisecondsBelowOneSecondElseSecondsWithThreeDecimals() {
        // Each case builds a fresh activity; 999 ms is still shown in milliseconds, while 1000
        // already switches to seconds with three decimals.
        for ((ms, text) in listOf(999L to "999ms", 1000L to "1.000s", 1234L to "1.234s")) {
            val t = ScreenTree.texts(show(emptyList(), ms))
            assertTrue(t.toString(), "检测耗时: $text" in t)
        }
    }
}

/*
 * Checks JsonEnvelope.parse and GuardResults.fromEnvelope on hand-built envelopes that differ only
 * in coverage, truncated and records. Parsing should refuse an unknown coverage word and a missing
 * truncated field with JSONException.
 */
package com.torsatec.guard

import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.Severity
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonEnvelopeTest {
    /**
     * coverage is spliced in as a JSON string and truncated as a raw boolean; the default records
     * hold one /sbin/su record marked found and risky.
     */
    private fun envelope(coverage: String, truncated: Boolean, records: String = """[{"path":"/sbin/su","state":"found","risk":true}]""") =
        """{"version":"1.0.0","abi":"x86_64","coverage":"$coverage","truncated":$truncated,"summary":{},"records":$records,"errors":[]}"""

    /** Coverage complete / partial / none is taken as written, anything else or a missing field is refused;
     * none yields no items, truncated is read and named in the cut display text. */
    @Test
    fun coverageAndTruncation() {
        val complete = JsonEnvelope.parse(envelope("complete", false))
        assertEquals("complete", complete.coverage)
        assertFalse(complete.truncated)
        assertEquals(complete.records.toString(), complete.recordsText(10_000))

        val partial = JsonEnvelope.parse(envelope("partial", true))
        assertEquals("partial", partial.coverage)
        assertTrue(partial.truncated)
        // With a 45-character limit the text keeps the start of the records and ends with the
        // truncation note, so the whole string, note included, is exactly 45 long.
        val cut = partial.recordsText(45)
        assertEquals(45, cut.length)
        assertTrue(cut, cut.startsWith("[{\"p") && cut.endsWith("native.truncated=true）"))

        assertThrows(JSONException::class.java) { JsonEnvelope.parse(envelope("full", false)) }
        // Dropping the truncated key must fail too, so that field has no default of false.
        assertThrows(JSONException::class.java) { JsonEnvelope.parse(envelope("complete", false).replace("\"truncated\":false,", "")) }

        // With coverage none the risky record gives no items at all; with partial the same record
        // gives one item carrying the passed FAIL status.
        val none = GuardResults.fromEnvelope("t", envelope("none", false), DetectionStatus.FAIL, Severity.HIGH, "clear")
        assertTrue((none as DetectorResult.Success).items.isEmpty())
        val risk = GuardResults.fromEnvelope("t", envelope("partial", false), DetectionStatus.FAIL, Severity.HIGH, "clear")
        assertEquals(DetectionStatus.FAIL, (risk as DetectorResult.Success).items.single().status)
    }
}

/*
 * Builds DetectorResult values from JSON envelopes produced by the native probes, and caps detail
 * text for display. Both envelope methods parse with JsonEnvelope and return an empty Success when
 * coverage is "none". Otherwise they produce a single item whose status comes from hasRisk().
 * abbreviate limits any detail to MAX_DETAIL characters.
 */
package com.torsatec.guard;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.Severity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.json.JSONException;

final class GuardResults {
    /**
     * 262144 characters is 256 KiB, the limit the truncation marker refers to.
     */
    static final int MAX_DETAIL = 262144;
    private static final String TRUNCATION_MARKER = "…（Java展示达到256KiB，已显式截断）";

    private GuardResults() {}

    static DetectorResult nativeUnavailable(String title) {
        return empty();
    }

    static DetectorResult empty() {
        return new DetectorResult.Success(Collections.<DetectionItem>emptyList());
    }

    /**
     * Lets callers catch Throwable broadly while still letting cancellation propagate.
     */
    static void rethrowCancellation(Throwable thrown) {
        if (thrown instanceof CancellationException) throw (CancellationException) thrown;
    }

    static DetectorResult fromEnvelope(String title, String json, DetectionStatus fail, Severity severity, String clearDetail)
            throws JSONException {
        JsonEnvelope envelope = JsonEnvelope.parse(json);
        if ("none".equals(envelope.coverage)) return empty();
        List<DetectionItem> items = new ArrayList<>();
        // A risky envelope yields the caller's fail status and severity with the abbreviated raw
        // JSON as detail. A clear one yields PASS/LOW with clearDetail.
        if (envelope.hasRisk()) {
            items.add(new DetectionItem(title, fail, abbreviate(envelope.raw), severity));
        } else {
            items.add(new DetectionItem(title, DetectionStatus.PASS, clearDetail, Severity.LOW));
        }
        return new DetectorResult.Success(items);
    }

    static DetectorResult fromProcessEnvelope(String title, String json, String[] whitelist)
            throws JSONException {
        JsonEnvelope envelope = JsonEnvelope.parse(json);
        if ("none".equals(envelope.coverage)) return empty();
        List<DetectionItem> items = new ArrayList<>();
        // With no records the result is empty rather than PASS, so missing data is never shown as
        // clear.
        if (envelope.hasRecords()) {
            boolean risk = envelope.hasRisk();
            items.add(new DetectionItem(title,
                    risk ? DetectionStatus.FAIL : DetectionStatus.PASS,
                    "全部可见进程记录：" + envelope.recordsText(MAX_DETAIL),
                    risk ? Severity.HIGH : Severity.LOW));
            return new DetectorResult.Success(items);
        }
        return empty();
    }

    static DetectorResult success(DetectionItem item) {
        return new DetectorResult.Success(Collections.singletonList(item));
    }

    static String abbreviate(String value) {
        if (value == null) return "";
        if (value.length() <= MAX_DETAIL) return value;
        // The prefix is sized so the output is exactly MAX_DETAIL long; a 300000-char input keeps
        // its first 262144 minus the marker's length characters, followed by the marker.
        int prefix = MAX_DETAIL - TRUNCATION_MARKER.length();
        return value.substring(0, prefix) + TRUNCATION_MARKER;
    }

}

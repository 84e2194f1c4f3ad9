/*
 * Wraps one JSON report from the native guard library. parse checks the top-level shape and keeps
 * the coverage, the truncation flag, summary, records and errors. The query methods then sort the
 * records by their verdict, state, kind and boolean flag fields, with all string comparisons
 * lower-cased under Locale.ROOT. hasRisk and riskRecordsText share one risk rule. The text methods
 * serialize a filtered copy of records and cut it to a caller's character limit, adding a visible
 * marker whenever they cut.
 */
package com.torsatec.guard;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonEnvelope {
    /**
     * The unmodified JSON string that parse received.
     */
    final String raw;
    final String coverage;
    final boolean truncated;
    final JSONObject summary;
    final JSONArray records;
    final JSONArray errors;

    private JsonEnvelope(String raw, String coverage, boolean truncated, JSONObject summary, JSONArray records, JSONArray errors) {
        this.raw = raw;
        this.coverage = coverage;
        this.truncated = truncated;
        this.summary = summary;
        this.records = records;
        this.errors = errors;
    }

    /**
     * Fails with JSONException unless the root holds version (any type), a string abi, a coverage
     * of complete, partial or none, a boolean truncated, a summary object and records and errors
     * arrays; the org.json getters throw on any missing or mistyped key.
     */
    static JsonEnvelope parse(String json) throws JSONException {
        if (json == null) throw new JSONException("native JSON is null");
        JSONObject root = new JSONObject(json);
        // Only checks that the key exists; the value is not kept.
        root.get("version");
        root.getString("abi");
        String coverage = root.getString("coverage");
        if (!"complete".equals(coverage) && !"partial".equals(coverage) && !"none".equals(coverage)) {
            throw new JSONException("invalid coverage: " + coverage);
        }
        return new JsonEnvelope(json, coverage, root.getBoolean("truncated"), root.getJSONObject("summary"), root.getJSONArray("records"), root.getJSONArray("errors"));
    }

    boolean hasErrors() {
        return errors.length() > 0;
    }

    boolean hasRecords() {
        return records.length() > 0;
    }

    /**
     * A record counts as risk if any of the four flags is true, or its verdict is risk, fail,
     * hooked, suspicious or conflict, or its state is suspicious. Non-object entries are skipped,
     * so an array of plain strings never yields true.
     */
    boolean hasRisk() {
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r == null) continue;
            if (r.optBoolean("risk") || r.optBoolean("suspect") || r.optBoolean("hooked") || r.optBoolean("duplicate_conflict")) return true;
            String verdict = lower(r.optString("verdict"));
            String state = lower(r.optString("state"));
            if ("risk".equals(verdict) || "fail".equals(verdict) || "hooked".equals(verdict)
                    || "suspicious".equals(verdict) || "conflict".equals(verdict) || "suspicious".equals(state)) return true;
        }
        return false;
    }

    /**
     * Matches the state field case-insensitively; a null argument becomes "", which matches
     * records whose state is missing.
     */
    boolean hasState(String wanted) {
        wanted = lower(wanted);
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r != null && wanted.equals(lower(r.optString("state")))) return true;
        }
        return false;
    }

    /**
     * True when any record has verdict unknown or state unknown, denied or error, meaning part of
     * the scan produced no definite answer.
     */
    boolean hasUnknown() {
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r == null) continue;
            String verdict = lower(r.optString("verdict"));
            String state = lower(r.optString("state"));
            if ("unknown".equals(verdict) || "unknown".equals(state) || "denied".equals(state) || "error".equals(state)) return true;
        }
        return false;
    }

    /**
     * Example: with 5000 characters of JSON and a limit of 4000, the result is the first 4000
     * minus tail-length characters plus the tail, exactly 4000 long. If limit is shorter than the
     * tail, only the tail is returned. The tail also reports the native truncated flag.
     */
    String recordsText(int limit) {
        String text = records.toString();
        if (text.length() <= limit) return text;
        String tail = "…（Java展示达到上限，已显式截断；native.truncated=" + truncated + "）";
        return text.substring(0, Math.max(0, limit - tail.length())) + tail;
    }

    /**
     * Keeps only records with a definite state, and drops active_probe records whose connected
     * flag is not true.
     */
    String usableRecordsText(int limit) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null) continue;
            String state = lower(record.optString("state"));
            if ("denied".equals(state) || "error".equals(state) || "unknown".equals(state)) continue;
            if ("active_probe".equals(lower(record.optString("kind"))) && !record.optBoolean("connected")) continue;
            filtered.put(record);
        }
        String text = filtered.toString();
        if (text.length() <= limit) return text;
        String tail = "…（Java展示达到上限，已显式截断）";
        return text.substring(0, Math.max(0, limit - tail.length())) + tail;
    }

    /**
     * Looks for at least one non-probe record with a definite state. It uses the same filter as
     * socketInventoryRecordsText, so a true result means that text is not an empty array.
     */
    boolean hasSocketInventoryRecords() {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null || "active_probe".equals(lower(record.optString("kind")))) continue;
            String state = lower(record.optString("state"));
            if (!"denied".equals(state) && !"error".equals(state) && !"unknown".equals(state)) return true;
        }
        return false;
    }

    /**
     * Unlike usableRecordsText, this drops every active_probe record, connected or not.
     */
    String socketInventoryRecordsText(int limit) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null || "active_probe".equals(lower(record.optString("kind")))) continue;
            String state = lower(record.optString("state"));
            if ("denied".equals(state) || "error".equals(state) || "unknown".equals(state)) continue;
            filtered.put(record);
        }
        return bound(filtered.toString(), limit, "…（Java监听清单达到上限，已显式截断）");
    }

    /**
     * True either when some record has kind active_probe, or when the summary counts at least one
     * attempted probe even though no probe record was returned.
     */
    boolean hasCompletedActiveProbe() {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null && "active_probe".equals(lower(record.optString("kind")))) return true;
        }
        return summary.optInt("active_probe_attempted", 0) > 0;
    }

    String riskRecordsText(int limit) {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (isRiskRecord(record)) filtered.put(record);
        }
        String text = filtered.toString();
        if (text.length() <= limit) return text;
        String tail = "…（Java风险展示达到上限，已显式截断；native.truncated=" + truncated + "）";
        return text.substring(0, Math.max(0, limit - tail.length())) + tail;
    }

    /**
     * Same rule as the loop body of hasRisk, applied one record at a time; a null record, which
     * optJSONObject gives for non-object entries, is never risk.
     */
    private static boolean isRiskRecord(JSONObject record) {
        if (record == null) return false;
        if (record.optBoolean("risk") || record.optBoolean("suspect") || record.optBoolean("hooked") || record.optBoolean("duplicate_conflict")) return true;
        String verdict = lower(record.optString("verdict"));
        String state = lower(record.optString("state"));
        return "risk".equals(verdict) || "fail".equals(verdict) || "hooked".equals(verdict)
                || "suspicious".equals(verdict) || "conflict".equals(verdict) || "suspicious".equals(state);
    }

    /**
     * Shared cut-off used by socketInventoryRecordsText, with the same length arithmetic as
     * recordsText.
     */
    private static String bound(String text, int limit, String tail) {
        if (text.length() <= limit) return text;
        return text.substring(0, Math.max(0, limit - tail.length())) + tail;
    }

    /**
     * Null-safe and locale-independent, so missing fields compare as "".
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}

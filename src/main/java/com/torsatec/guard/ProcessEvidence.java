/*
 * Merges process records keyed by pid from a native scan, ps -A and ActivityManager, run in that
 * order so later sources overwrite the name and uid of a pid already seen. collect then resolves
 * packages for each known uid, flags a record when its name or any package matches a keyword
 * through Rules.matchesProcessKeyword, sorts records by pid and renders the flagged ones. A source
 * that fails adds text to the errors list instead of throwing. Snapshot carries the records, risk
 * lines, successful sources and errors, and renders them within a size limit.
 */
package com.torsatec.guard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.torsatec.fix.Rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 汇总 native /proc、ps -A 与 ActivityManager 三个来源的可见进程证据，并按风险关键词标记命中。
 */
final class ProcessEvidence {
    private ProcessEvidence() {}

    static Snapshot collect(Context context, String[] keywords) {
        // LinkedHashMap keeps first-seen order until the pid sort below, and each collector reuses
        // the same Record for a pid through get.
        Map<Integer, Record> records = new LinkedHashMap<Integer, Record>();
        List<String> sources = new ArrayList<String>();
        List<String> errors = new ArrayList<String>();
        collectNative(records, sources, errors, keywords);
        collectPs(records, sources, errors);
        collectActivityManager(context, records, sources, errors);
        PackageManager packageManager = context.getPackageManager();
        for (Record record : records.values()) {
            if (record.uid >= 0) {
                try {
                    String[] packages = packageManager.getPackagesForUid(record.uid);
                    if (packages != null) Collections.addAll(record.packages, packages);
                    record.sources.add("uid->PackageManager");
                } catch (Throwable t) {
                    GuardResults.rethrowCancellation(t);
                    errors.add("packagesForUid(" + record.uid + "):" + t.getClass().getSimpleName());
                }
            }
            // Risk is only ever set, never cleared, so a risk already flagged by the native scan
            // survives even when no keyword matches here.
            String lower = record.name.toLowerCase(Locale.ROOT);
            for (String keyword : keywords) {
                if (Rules.matchesProcessKeyword(lower, keyword.toLowerCase(Locale.ROOT))) record.risk = true;
            }
            for (String packageName : record.packages) {
                String packageLower = packageName.toLowerCase(Locale.ROOT);
                for (String keyword : keywords) {
                    if (Rules.matchesProcessKeyword(packageLower, keyword.toLowerCase(Locale.ROOT))) record.risk = true;
                }
            }
        }
        List<Record> ordered = new ArrayList<Record>(records.values());
        Collections.sort(ordered, new Comparator<Record>() {
            // Sorts in ascending pid order; this sorted list, not the map, feeds both the risk
            // lines and Snapshot.records.
            @Override public int compare(Record a, Record b) { return a.pid - b.pid; }
        });
        List<String> risks = new ArrayList<String>();
        for (Record record : ordered) if (record.risk) risks.add(record.render(packageManager));
        return new Snapshot(ordered, risks, sources, errors);
    }

    private static void collectNative(Map<Integer, Record> records, List<String> sources,
                                      List<String> errors, String[] keywords) {
        // When the native guard is not ready, an error is recorded and the native source is
        // skipped, leaving only ps and ActivityManager.
        if (!NativeRuntime.isGuardReady()) {
            errors.add("native:/proc不可用:" + NativeRuntime.getGuardError());
            return;
        }
        try {
            JsonEnvelope envelope = JsonEnvelope.parse(NativeGuard.nativeScanProcesses(keywords.clone()));
            // Coverage "none" counts as a failed source: nothing is merged and native:/proc is not
            // added to sources.
            if ("none".equals(envelope.coverage)) {
                errors.add("native:/proc coverage=none:" + envelope.raw);
                return;
            }
            for (int i = 0; i < envelope.records.length(); i++) {
                JSONObject item = envelope.records.optJSONObject(i);
                if (item == null) continue;
                // Entries without a non-negative pid are skipped. A missing uid keeps the value
                // already on the record, and the name falls back through process, name, cmdline
                // and comm to the current name.
                int pid = item.optInt("pid", -1);
                if (pid < 0) continue;
                Record record = get(records, pid);
                record.uid = item.optInt("uid", record.uid);
                record.name = firstNonEmpty(item.optString("process"), item.optString("name"),
                        item.optString("cmdline"), item.optString("comm"), record.name);
                record.risk |= FalsePositiveFixes.nativeProcessRisk(item, keywords);
                record.sources.add("native:/proc");
            }
            sources.add("native:/proc");
            // The source still counts as used, but errors, unknown entries, truncation or partial
            // coverage add the raw envelope to errors, which makes Snapshot.partial() true.
            if (envelope.hasErrors() || envelope.hasUnknown() || envelope.truncated || "partial".equals(envelope.coverage))
                errors.add("native:/proc部分受限:" + envelope.raw);
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
            errors.add("native:/proc:" + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    private static void collectPs(Map<Integer, Record> records, List<String> sources, List<String> errors) {
        // toybox is tried only when the plain ps call is not usable; if neither is usable, the
        // exit code or error is recorded and no records are added.
        CommandProbe.Result result = CommandProbe.run(1800, "/system/bin/ps", "-A");
        if (!result.usable()) result = CommandProbe.run(1800, "/system/bin/toybox", "ps", "-A");
        if (!result.usable()) {
            errors.add("ps -A:" + (result.error == null ? "exit=" + result.exitCode : result.error));
            return;
        }
        String[] lines = result.output.split("\\r?\\n");
        int pidIndex = -1;
        int userIndex = -1;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith("[Java输出")) continue;
            String[] columns = trimmed.split("\\s+");
            // The first non-empty line is scanned for PID and UID/USER headers. If PID is found,
            // the line is a header and is skipped. Otherwise pid defaults to column 1 (column 0
            // for one-column lines) and the same line is parsed as data. For example, the header
            // "USER PID PPID ... NAME" gives pidIndex 1 and userIndex 0.
            if (pidIndex < 0) {
                for (int i = 0; i < columns.length; i++) {
                    if ("PID".equalsIgnoreCase(columns[i])) pidIndex = i;
                    if ("UID".equalsIgnoreCase(columns[i]) || "USER".equalsIgnoreCase(columns[i])) userIndex = i;
                }
                if (pidIndex >= 0) continue;
                pidIndex = columns.length > 1 ? 1 : 0;
            }
            if (columns.length <= pidIndex) continue;
            int pid = parseInt(columns[pidIndex]);
            if (pid < 0) continue;
            Record record = get(records, pid);
            // The last column becomes the name and replaces any native name, so the row "u0_a12
            // 4567 ... com.example.app" yields pid 4567 and name com.example.app.
            record.name = columns[columns.length - 1];
            if (userIndex >= 0 && userIndex < columns.length) {
                // USER columns usually hold names; keep a uid already known from another source.
                int uid = parseInt(columns[userIndex]);
                if (uid >= 0) record.uid = uid;
            }
            record.sources.add("ps -A");
        }
        sources.add("ps -A");
    }

    private static void collectActivityManager(Context context, Map<Integer, Record> records,
                                               List<String> sources, List<String> errors) {
        try {
            // A null manager or null list is reported as an error and the source is not added.
            // Each returned process overwrites the uid, overwrites the name when processName is
            // non-empty, and adds its package list.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list =
                    manager == null ? null : manager.getRunningAppProcesses();
            if (list == null) { errors.add("ActivityManager:无可见记录"); return; }
            for (ActivityManager.RunningAppProcessInfo item : list) {
                Record record = get(records, item.pid);
                record.uid = item.uid;
                record.name = firstNonEmpty(item.processName, record.name);
                if (item.pkgList != null) Collections.addAll(record.packages, item.pkgList);
                record.sources.add("ActivityManager");
            }
            sources.add("ActivityManager");
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
            errors.add("ActivityManager:" + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    /**
     * Gets or creates the record for a pid, so every collector enriches one shared Record per pid.
     */
    private static Record get(Map<Integer, Record> records, int pid) {
        Record record = records.get(Integer.valueOf(pid));
        if (record == null) {
            record = new Record();
            record.pid = pid;
            records.put(Integer.valueOf(pid), record);
        }
        return record;
    }

    private static int parseInt(String text) {
        // Unparsable text yields -1, which callers treat like a negative pid or uid and skip.
        try { return Integer.parseInt(text); } catch (NumberFormatException e) { return -1; }
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) if (value != null && value.length() > 0) return value;
        return "";
    }

    private static boolean explicitRisk(JSONObject item) {
        String verdict = item.optString("verdict").toLowerCase(Locale.ROOT);
        return item.optBoolean("risk") || item.optBoolean("suspect") || item.optBoolean("hooked")
                || item.optBoolean("duplicate_conflict")
                || "risk".equals(verdict) || "hooked".equals(verdict)
                || "suspicious".equals(verdict) || "conflict".equals(verdict);
    }

    private static void appendBounded(StringBuilder out, String value) {
        // Keeps out at or below max. A value that fits is appended with a newline; otherwise as
        // much of it as leaves room for the truncation suffix is written, trimming out first when
        // even the suffix would not fit. Example: with max 100, 40 characters written and an
        // 80-character value, 81 exceeds the 60 remaining, so the first 37 characters plus the
        // 23-character suffix fill exactly 100, and later calls return at once.
        final int max = GuardResults.MAX_DETAIL;
        if (out.length() >= max) return;
        int remaining = max - out.length();
        if (value.length() + 1 <= remaining) { out.append(value).append('\n'); return; }
        String suffix = "\n[Java展示达到256KiB，已显式截断]";
        if (remaining < suffix.length()) { out.setLength(Math.max(0, max - suffix.length())); remaining = max - out.length(); }
        out.append(value, 0, Math.min(Math.max(0, remaining - suffix.length()), value.length())).append(suffix);
    }

    static final class Snapshot {
        final List<Record> records; final List<String> risks; final List<String> sources; final List<String> errors;
        Snapshot(List<Record> records, List<String> risks, List<String> sources, List<String> errors) {
            this.records = records; this.risks = risks; this.sources = sources; this.errors = errors;
        }
        /**
         * A snapshot has a source only when at least one collector succeeded and some record
         * exists; partial() reports whether any source recorded an error.
         */
        boolean hasSource() { return !sources.isEmpty() && !records.isEmpty(); }
        boolean partial() { return !errors.isEmpty(); }
        /**
         * thirdPartyOnly filters through Record.thirdParty, which may query PackageManager for
         * each package. An empty result renders as a zero-count line, not an empty string.
         */
        String render(PackageManager packageManager, boolean thirdPartyOnly) {
            StringBuilder out = new StringBuilder();
            for (Record record : records) {
                if (thirdPartyOnly && !record.thirdParty(packageManager)) continue;
                appendBounded(out, record.render(packageManager));
            }
            if (out.length() == 0) out.append("可见进程数=0");
            return out.toString();
        }
    }

    static final class Record {
        /**
         * A pid or uid of -1 means unknown, and uid -1 skips the package lookup in collect.
         */
        int pid = -1; int uid = -1; String name = ""; boolean risk;
        final Set<String> packages = new LinkedHashSet<String>();
        final Set<String> sources = new LinkedHashSet<String>();

        /** Uses ApplicationInfo flags when a package resolves; otherwise falls back to a dotted process name. */
        boolean thirdParty(PackageManager packageManager) {
            // A resolvable package without system or updated-system flags makes the record
            // third-party at once. If packages resolved but all are system, it is not third-party.
            // If none resolved, a name with a dot after its first character counts: "com.a" does,
            // while ".a" and "init" do not.
            boolean checked = false;
            for (String packageName : packages) {
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                    checked = true;
                    if ((info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) return true;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
            if (checked) return false;
            return name.indexOf('.') > 0;
        }
        String render(PackageManager packageManager) {
            // thirdParty is evaluated on every render, so each call repeats the PackageManager
            // lookups.
            return "pid=" + pid + ",uid=" + uid + ",name=" + name + ",packages=" + packages
                    + ",thirdParty=" + thirdParty(packageManager) + ",sources=" + sources + ",risk=" + risk;
        }
    }
}

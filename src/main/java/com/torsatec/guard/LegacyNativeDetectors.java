/*
 * Runs a set of integrity checks and turns each into a DetectorResult. The checks are root binary
 * path probes read from the guard's JSON report, keyword scans of memory maps, kernel modules and
 * linker data from NativeBridge, an in-memory DEX scan, and a TracerPid debugger check. Each check
 * first asks NativeRuntime which native library is loaded, and returns an empty or unavailable
 * result when its source is missing. Thrown errors are mapped through FalsePositiveFixes.failure.
 * The package-visible helpers work on raw strings without calling native code.
 */
package com.torsatec.guard;

import com.torsatec.core.NativeBridge;
import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.Severity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class LegacyNativeDetectors {
    /**
     * Candidate su binary locations handed to the guard's path probe.
     */
    private static final String[] ROOT_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/vendor/bin/su",
            "/vendor/xbin/su", "/odm/bin/su"
    };
    /**
     * Lower-case substrings matched against native text; each one found is reported once, in this
     * array's order.
     */
    private static final String[] NATIVE_SUSPICIOUS = {
            "frida", "xposed", "substrate", "zygisk", "riru", "lsposed", "lspd", "linjector",
            "libinject", "libcydia", "libdiva", "gum-js-loop", "magisk", "kernelsu", "apatch", "/data/local/tmp"
    };

    private LegacyNativeDetectors() {}

    /**
     * These three detectors run the same path probe and differ only in the title shown.
     */
    public static DetectorResult nativeStat() { return probeRootPaths("Native stat()检测"); }
    public static DetectorResult nativeAccess() { return probeRootPaths("Native access()检测"); }
    public static DetectorResult nativeSyscall() { return probeRootPaths("直接syscall检测"); }

    /**
     * Coverage none means the probe read nothing, so the result is empty rather than PASS. Any
     * found state or risk record makes it a CRITICAL failure whose detail is the capped records
     * text.
     */
    private static DetectorResult probeRootPaths(String title) {
        if (!NativeRuntime.isGuardReady()) return GuardResults.nativeUnavailable(title);
        try {
            // The constant is cloned, so whatever the native call does with its argument never
            // reaches the shared array.
            JsonEnvelope envelope = JsonEnvelope.parse(NativeGuard.nativeProbePaths(ROOT_PATHS.clone()));
            if ("none".equals(envelope.coverage)) return GuardResults.empty();
            boolean found = envelope.hasState("found") || envelope.hasRisk();
            List<DetectionItem> items = new ArrayList<>();
            items.add(new DetectionItem(title, found ? DetectionStatus.FAIL : DetectionStatus.PASS,
                    found ? "Guard路径探测命中目标文件：" + envelope.recordsText(GuardResults.MAX_DETAIL) : "Guard路径探测已完成，未发现目标文件",
                    found ? Severity.CRITICAL : Severity.LOW));
            return new DetectorResult.Success(items);
        } catch (Throwable t) { return failure(title, t); }
    }

    /**
     * Prefers the NativeBridge maps text and falls back to reading /proc/self/maps directly when
     * the library is absent or returns blank text. Only when both are blank is the result empty.
     */
    public static DetectorResult inMemoryDex() {
        try {
            String maps = NativeRuntime.isLibraryLoaded() ? NativeBridge.nativeReadMaps() : readSelfMaps();
            if (blank(maps)) maps = readSelfMaps();
            if (blank(maps)) return GuardResults.empty();
            List<String> hits = suspiciousInMemoryDexMappings(maps);
            return item("内存Dex加载检测", hits.isEmpty() ? DetectionStatus.PASS : DetectionStatus.FAIL, hits.isEmpty() ? "已读取/proc/self/maps，未发现可疑内存DEX映射" : "明确命中可疑内存DEX映射：" + hits, hits.isEmpty() ? Severity.LOW : Severity.HIGH);
        } catch (Throwable t) { return failure("内存Dex检测", t); }
    }

    public static DetectorResult nativeMaps() {
        return scanText("Native maps检测", () -> NativeBridge.nativeReadMaps());
    }

    /**
     * Reports an empty result, not an unavailable one, when the bridge library is not loaded.
     */
    public static DetectorResult nativeModules() {
        if (!NativeRuntime.isLibraryLoaded()) return GuardResults.empty();
        try {
            String modules = NativeBridge.nativeReadModules();
            if (blank(modules)) return GuardResults.empty();
            List<String> hits = nativeSuspiciousHits(modules);
            return item("Native /proc/modules扫描", hits.isEmpty() ? DetectionStatus.PASS : DetectionStatus.FAIL, hits.isEmpty() ? "已读取/proc/modules，未命中风险模块" : "命中=" + hits, hits.isEmpty() ? Severity.LOW : Severity.CRITICAL);
        } catch (Throwable t) { return failure("Native /proc/modules扫描", t); }
    }

    public static DetectorResult linkerInjection() {
        if (!NativeRuntime.isLibraryLoaded()) return GuardResults.empty();
        try { return linkerInjectionFromValue(NativeBridge.nativeCheckInjection()); }
        catch (Throwable t) { return failure("Native Linker注入检测", t); }
    }

    /**
     * Null means no reading, so the result is empty. Blank text means the module walk found
     * nothing, so it passes. Any other text fails, even without a keyword hit, in which case the
     * detail is just the abbreviated raw value.
     */
    static DetectorResult linkerInjectionFromValue(String value) {
        if (value == null) return GuardResults.empty();
        if (value.trim().length() == 0) {
            return item("Native Linker注入检测", DetectionStatus.PASS,
                    "Linker模块遍历已完成，未命中已知注入模块", Severity.LOW);
        }
        List<String> hits = nativeSuspiciousHits(value);
        String detail = hits.isEmpty() ? GuardResults.abbreviate(value) : hits + "；原始数据=" + GuardResults.abbreviate(value);
        return item("Native Linker注入检测", DetectionStatus.FAIL,
                "明确命中已知注入模块=" + detail, Severity.CRITICAL);
    }

    /**
     * The direct /proc read decides whenever it finds a TracerPid. Above zero fails, zero passes,
     * and only -1 (read failed or line absent) falls through to the native check.
     */
    public static DetectorResult nativeAntiDebug() {
        int selfTracer = readSelfTracerPid();
        if (selfTracer > 0) {
            return item("Native反调试检测", DetectionStatus.FAIL, "确认检测到调试器附加，TracerPid=" + selfTracer, Severity.CRITICAL);
        }
        if (selfTracer == 0) return item("Native反调试检测", DetectionStatus.PASS, "TracerPid=0", Severity.LOW);
        if (!NativeRuntime.isLibraryLoaded()) return GuardResults.empty();
        try { return nativeAntiDebugFromValue(NativeBridge.nativeCheckDebugger()); }
        catch (Throwable t) { return failure("Native反调试检测", t); }
    }

    /**
     * Example: "TracerPid=123" gives 123 and fails, "tracerpid=0" passes, and "tracerpid=x" has
     * the key but no digits, so it gives -1 and an empty result.
     */
    static DetectorResult nativeAntiDebugFromValue(String value) {
        if (value == null) return GuardResults.empty();
        String lower = value.toLowerCase(Locale.ROOT);
        boolean hasTracerEvidence = lower.contains("tracerpid=");
        int tracerPid = parseNonNegativeToken(lower, "tracerpid=");
        if (tracerPid > 0) {
            return item("Native反调试检测", DetectionStatus.FAIL,
                    "确认检测到调试器附加，TracerPid=" + tracerPid + "；Native原始结果=" + value,
                    Severity.CRITICAL);
        }
        // The key is present but has no parsable number.
        if (hasTracerEvidence && tracerPid != 0) {
            return GuardResults.empty();
        }
        if (tracerPid == 0) {
            return item("Native反调试检测", DetectionStatus.PASS,
                    "Native调用已完成，TracerPid=0，未检测到调试器附加", Severity.LOW);
        }
        // 没有明确的TracerPid=0时不判定为PASS。
        return GuardResults.empty();
    }

    /**
     * Returns -1 when the file cannot be read, the line is missing or its value is not a number;
     * the parse exception lands in the catch block.
     */
    private static int readSelfTracerPid() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // Ten is the length of "TracerPid:", so the rest is the padded number.
                    return Integer.parseInt(line.substring(10).trim());
                }
            }
            return -1;
        } catch (Throwable t) {
            // 原始读取失败不能当作“无调试器”PASS，交给native结果定性。
            GuardResults.rethrowCancellation(t);
            return -1;
        } finally {
            try { if (br != null) br.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads the decimal digits right after the first occurrence of key. It returns -1 if the key
     * is absent, no digit follows, or the digits overflow an int.
     */
    private static int parseNonNegativeToken(String text, String key) {
        int keyPos = text.indexOf(key);
        if (keyPos < 0) return -1;
        int start = keyPos + key.length();
        int end = start;
        while (end < text.length()) {
            char c = text.charAt(end);
            if (c < '0' || c > '9') break;
            end++;
        }
        if (end == start) return -1;
        try {
            return Integer.parseInt(text.substring(start, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private interface NativeStringCall { String call(); }

    /**
     * Unlike nativeModules, an unloaded library gives an unavailable result. A pass still carries
     * the empty hit list and the abbreviated raw data in its detail.
     */
    private static DetectorResult scanText(String title, NativeStringCall call) {
        if (!NativeRuntime.isLibraryLoaded()) return legacyUnavailable(title);
        try {
            String value = call.call();
            if (blank(value)) return GuardResults.empty();
            List<String> hits = nativeSuspiciousHits(value);
            return item(title, hits.isEmpty() ? DetectionStatus.PASS : DetectionStatus.FAIL, "命中=" + hits + "；原始数据=" + GuardResults.abbreviate(value), hits.isEmpty() ? Severity.LOW : Severity.CRITICAL);
        } catch (Throwable t) { return failure(title, t); }
    }

    /**
     * Plain substring matching. For example, "/data/local/tmp/frida-server" yields [frida,
     * /data/local/tmp].
     */
    static List<String> nativeSuspiciousHits(String text) {
        String lower = (text == null ? "" : text).toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (String keyword : NATIVE_SUSPICIOUS) if (lower.contains(keyword)) hits.add(keyword);
        return hits;
    }

    /**
     * Mappings under JIT caches, /apex/, /system/, /product/ or /vendor/ are skipped before any
     * DEX pattern is tested, so a system-path line never counts. A line such as "memfd:classes.dex
     * (deleted)" is reported after trimming.
     */
    static List<String> suspiciousInMemoryDexMappings(String maps) {
        if (maps == null) return Collections.emptyList();
        List<String> hits = new ArrayList<>();
        for (String line : maps.split("\\r?\\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.contains("memfd:jit") || lower.contains("jit-cache") || lower.contains("/apex/")
                    || lower.contains("/system/") || lower.contains("/product/") || lower.contains("/vendor/")) continue;
            if (lower.contains("inmemorydexclassloader") || lower.contains("memfd:classes.dex")
                    || lower.contains("memfd:dex") || lower.contains("dalvik-dex data")
                    || (lower.contains("/data/local/tmp/") && lower.contains(".dex"))) hits.add(line.trim());
        }
        return hits;
    }

    /**
     * Stops adding lines once 262144 characters have been collected; the check runs before each
     * line, so the last line can push past that size.
     */
    private static String readSelfMaps() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/maps"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null && sb.length() < 262144) sb.append(line).append('\n');
            return sb.toString();
        } catch (Throwable t) {
            // 读取失败时返回空串，由调用方按无数据处理。
            GuardResults.rethrowCancellation(t);
            return "";
        } finally { try { if (br != null) br.close(); } catch (Throwable ignored) {} }
    }

    /**
     * Wraps a single DetectionItem in a success result.
     */
    private static DetectorResult item(String title, DetectionStatus status, String desc, Severity severity) {
        return GuardResults.success(new DetectionItem(title, status, desc, severity));
    }
    private static boolean blank(String value) { return value == null || value.trim().length() == 0; }

    public static DetectorResult binderHook() { return FalsePositiveFixes.binder(); }

    private static DetectorResult failure(String title, Throwable t) { return FalsePositiveFixes.failure(title, t); }

    private static DetectorResult legacyUnavailable(String title) { return FalsePositiveFixes.unavailable(title); }

    public static DetectorResult selinuxPolicy() { return FalsePositiveFixes.selinux(); }
}

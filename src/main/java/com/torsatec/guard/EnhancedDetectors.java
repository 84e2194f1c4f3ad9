/*
 * Runs standalone device-integrity checks, each returning a DetectorResult made of DetectionItem
 * entries with PASS, WARNING or FAIL status, or an empty result when nothing could be judged. The
 * native checks (inline hooks, sockets, path probes) first require NativeRuntime.isGuardReady and
 * read the native JSON through JsonEnvelope. The MT Manager check combines PackageManager lookups,
 * native, Java and shell path probes, process evidence, pidof/pm commands and UsageStats, and
 * records whether any source actually finished before a PASS may be emitted. Detectors that catch
 * Throwable route it through failure, which lets cancellation escape and otherwise yields an empty
 * result.
 */
package com.torsatec.guard;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.Severity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * 保留独立检测项与兼容委托入口。
 */
public final class EnhancedDetectors {

    /**
     * Symbols sent to the native self-hook check; like every array here it is cloned per call, so
     * whatever the native side does to its copy leaves this constant unchanged.
     */
    private static final String[] HOOK_SYMBOLS = {
            "open", "openat", "access", "faccessat", "stat", "fstat", "read", "pread64",
            "mmap", "mprotect", "pthread_create", "fopen", "dlopen", "android_dlopen_ext", "dlsym"
    };
    /**
     * Ports handed to nativeScanSockets as the known-port list for its active probe.
     */
    private static final int[] PORTS = {23946, 27042, 27043, 5555};
    private static final String[] MT_PATHS = GuardConstants.MT_PATHS;
    /**
     * Exact package names, matched by equality in PackageManager and UsageStats lookups and passed
     * as arguments to pidof and pm path.
     */
    private static final String[] MT_PACKAGES = {
            "bin.mt.plus", "bin.mt.plus.canary", "bin.mt.plus.pro", "bin.mt.plus.mtz"
    };
    /**
     * Keywords given to ProcessEvidence.collect; ROOT_PROCESS_KEYWORDS plays the same role for
     * rootProcesses.
     */
    private static final String[] MT_PROCESS_KEYWORDS = {"bin.mt.plus", "mtmanager", "mt manager"};
    private static final String[] ROOT_PROCESS_KEYWORDS = {
            "magiskd", "magisk", "ksud", "apd", "zygiskd", "lspd",
            "rezygiskd", "ksu_susfs", "magiskinit", "resetprop"
    };

    private EnhancedDetectors() {
    }

    /**
     * Yields at most one item whose status and severity follow only envelope.hasRisk, with the raw
     * JSON kept as detail.
     */
    public static DetectorResult inlineHook() {
        if (!NativeRuntime.isGuardReady()) {
            return GuardResults.nativeUnavailable("Inline Hook检测");
        }
        try {
            String json = NativeGuard.nativeCheckSelfHooks(HOOK_SYMBOLS.clone());
            JsonEnvelope envelope = JsonEnvelope.parse(json);
            // Coverage "none" means the native side checked nothing, so an empty result is
            // returned instead of a PASS that no check backs.
            if ("none".equals(envelope.coverage)) {
                return GuardResults.empty();
            }
            List<DetectionItem> items = new ArrayList<>();
            items.add(new DetectionItem(
                    "自身进程Hook握手/结果",
                    envelope.hasRisk() ? DetectionStatus.FAIL : DetectionStatus.PASS,
                    "Guard版本/ABI与逐符号结果=" + json,
                    envelope.hasRisk() ? Severity.CRITICAL : Severity.LOW));
            return new DetectorResult.Success(items);
        } catch (Throwable cause) {
            return failure("Inline Hook检测", cause);
        }
    }

    /**
     * Builds up to two items: an inventory listing of visible listening endpoints, and a risk
     * verdict.
     */
    public static DetectorResult ports() {
        if (!NativeRuntime.isGuardReady()) {
            return GuardResults.nativeUnavailable("端口进程检测");
        }
        try {
            JsonEnvelope envelope = JsonEnvelope.parse(NativeGuard.nativeScanSockets(PORTS.clone()));
            List<DetectionItem> items = new ArrayList<>();
            if (envelope.hasSocketInventoryRecords()) {
                items.add(new DetectionItem(
                        "全部可见监听端点",
                        DetectionStatus.PASS,
                        "实际读取到的监听端点=" + envelope.socketInventoryRecordsText(GuardResults.MAX_DETAIL),
                        Severity.LOW));
            }
            if (envelope.hasRisk()) {
                items.add(new DetectionItem(
                        "异常端口/进程命中", DetectionStatus.FAIL, envelope.riskRecordsText(GuardResults.MAX_DETAIL), Severity.CRITICAL));
            } else if (envelope.hasSocketInventoryRecords() || envelope.hasCompletedActiveProbe()) {
                items.add(new DetectionItem(
                        "异常端口/进程命中",
                        DetectionStatus.PASS,
                        "当前实际完成的监听表或已知风险端口探测未命中风险",
                        Severity.LOW));
            }
            // For example, no inventory, no risk and no completed probe leave the list empty,
            // which becomes an empty result rather than an unsupported PASS.
            if (items.isEmpty()) {
                return GuardResults.empty();
            }
            return new DetectorResult.Success(items);
        } catch (Throwable cause) {
            return failure("端口进程检测", cause);
        }
    }

    /**
     * Each source updates completed separately from its evidence, so a probe that finished without
     * a hit still allows the final PASS decision.
     */
    public static DetectorResult mtManager(Context context) {
        try {
            List<DetectionItem> items = new ArrayList<>();
            boolean risk = false;

            PackageProbe packageProbe = findMtPackages(context);
            // A lookup counts as completed whether the package was found or NameNotFoundException
            // said it is absent; other errors do not count.
            boolean completed = packageProbe.completedLookups > 0;
            if (!packageProbe.found.isEmpty()) {
                items.add(new DetectionItem(
                        "MT管理器安装包", DetectionStatus.FAIL, "PackageManager精确命中：" + packageProbe.found, Severity.HIGH));
                risk = true;
            }
            Set<String> privatePathEvidence = new LinkedHashSet<>();
            Set<String> sharedDirectoryEvidence = new LinkedHashSet<>();
            // Native path probing is best effort: errors other than cancellation are dropped, and
            // any coverage other than "none" marks the check as completed.
            if (NativeRuntime.isGuardReady()) {
                try {
                    JsonEnvelope nativeEnvelope = JsonEnvelope.parse(NativeGuard.nativeProbePaths(MT_PATHS.clone()));
                    collectMtNativePaths(nativeEnvelope, privatePathEvidence, sharedDirectoryEvidence);
                    completed = completed || !"none".equals(nativeEnvelope.coverage);
                } catch (Throwable cause) {
                    GuardResults.rethrowCancellation(cause);
                }
            }
            // Each path is checked twice, through java.io.File and through a shell test, so
            // evidence can appear from either view of the file system.
            for (String path : MT_PATHS) {
                try {
                    if (new File(path).exists()) {
                        addMtPath(path, "java.File", privatePathEvidence, sharedDirectoryEvidence);
                    }
                } catch (Throwable cause) {
                    GuardResults.rethrowCancellation(cause);
                }
                // The path goes in as the positional argument $1 with "mt-probe" as $0, so it is
                // never spliced into the script text.
                CommandProbe.Result shell = CommandProbe.run(900L, "/system/bin/sh", "-c",
                        "[ -e \"$1\" ]", "mt-probe", path);
                completed = completed || shell.completed;
                if (shell.usable()) {
                    addMtPath(path, "shell[-e]", privatePathEvidence, sharedDirectoryEvidence);
                }
            }
            // Path evidence yields only WARNING items and never sets risk; private and Profile
            // paths rate HIGH while shared directories rate MEDIUM.
            if (!privatePathEvidence.isEmpty()) {
                items.add(new DetectionItem(
                        "MT管理器私有/Profile路径线索", DetectionStatus.WARNING, privatePathEvidence.toString(), Severity.HIGH));
            }
            if (!sharedDirectoryEvidence.isEmpty()) {
                items.add(new DetectionItem(
                        "MT2共享目录线索", DetectionStatus.WARNING, sharedDirectoryEvidence.toString(), Severity.MEDIUM));
            }

            ProcessEvidence.Snapshot processSnapshot = ProcessEvidence.collect(context, MT_PROCESS_KEYWORDS);
            completed = completed || processSnapshot.hasSource();
            if (!processSnapshot.risks.isEmpty()) {
                items.add(new DetectionItem(
                        "MT管理器进程证据", DetectionStatus.FAIL, processSnapshot.risks.toString(), Severity.HIGH));
                risk = true;
            }

            // Two shell probes per package: a pidof hit needs non-blank output, and a pm path hit
            // needs "package:" in the output.
            for (String pkg : MT_PACKAGES) {
                CommandProbe.Result pidof = CommandProbe.run(900L, "/system/bin/pidof", pkg);
                completed = completed || pidof.completed;
                if (pidof.usable() && !pidof.output.trim().isEmpty()) {
                    items.add(new DetectionItem(
                            "MT管理器pidof命中",
                            DetectionStatus.FAIL,
                            pkg + " pid=" + pidof.output.trim(),
                            Severity.HIGH));
                    risk = true;
                }
                CommandProbe.Result packagePath = CommandProbe.run(900L, "/system/bin/pm", "path", pkg);
                completed = completed || packagePath.completed;
                if (packagePath.usable() && packagePath.output.contains("package:")) {
                    items.add(new DetectionItem(
                            "MT管理器shell包命中",
                            DetectionStatus.FAIL,
                            pkg + " " + packagePath.output.trim(),
                            Severity.HIGH));
                    risk = true;
                }
            }

            UsageProbe usageProbe = queryMtUsage(context);
            completed = completed || usageProbe.completed;
            // Usage records count only when the usage-stats permission check passed.
            if (usageProbe.authorized && !usageProbe.found.isEmpty()) {
                items.add(new DetectionItem(
                        "MT管理器使用记录", DetectionStatus.FAIL, "UsageStats精确命中：" + usageProbe.found, Severity.HIGH));
                risk = true;
            }

            // GuardConstants.shouldEmitMtPass decides from the risk flag, the presence of path
            // evidence and completion; the PASS item goes to index 0 so it leads the list.
            if (GuardConstants.shouldEmitMtPass(
                    risk,
                    !privatePathEvidence.isEmpty() || !sharedDirectoryEvidence.isEmpty(),
                    completed)) {
                items.add(0, new DetectionItem(
                        "MT管理器多源探测",
                        DetectionStatus.PASS,
                        "已完成当前可用的包、Intent、安装来源、进程、路径与shell探测，未命中MT证据",
                        Severity.LOW));
            }
            // With no item at all, for instance nothing completed and nothing found, the result is
            // empty instead of a Success with an empty list.
            return items.isEmpty() ? GuardResults.empty() : new DetectorResult.Success(items);
        } catch (Throwable cause) {
            return failure("MT管理器检测", cause);
        }
    }

    public static DetectorResult resetprop() {
        try {
            return PropertyIntegrityDetector.detect();
        } catch (Throwable cause) {
            return failure("系统属性文件检测", cause);
        }
    }

    /**
     * Without any process source the result is empty; otherwise exactly one item, PASS listing the
     * sources consulted or FAIL listing the hits.
     */
    public static DetectorResult rootProcesses(Context context) {
        try {
            ProcessEvidence.Snapshot snapshot = ProcessEvidence.collect(context, ROOT_PROCESS_KEYWORDS);
            if (!snapshot.hasSource()) return GuardResults.empty();
            List<DetectionItem> items = new ArrayList<>();
            if (snapshot.risks.isEmpty()) {
                items.add(new DetectionItem(
                        "Root进程扫描", DetectionStatus.PASS, "在当前可见范围内未命中可疑Root进程；来源=" + snapshot.sources, Severity.LOW));
            } else {
                items.add(new DetectionItem(
                        "Root进程扫描", DetectionStatus.FAIL, snapshot.risks.toString(), Severity.CRITICAL));
            }
            return new DetectorResult.Success(items);
        } catch (Throwable cause) {
            return failure("Root进程检测", cause);
        }
    }

    public static DetectorResult rootPaths() {
        return LegacyNativeDetectors.nativeStat();
    }

    public static DetectorResult buildTags() {
        try {
            // A null or blank Build.TAGS gives an empty result, since no verdict is possible.
            String tags = Build.TAGS == null ? "" : Build.TAGS.trim();
            if (tags.length() == 0) return GuardResults.empty();
            // Lowercasing with Locale.ROOT makes "Test-Keys" match too; "release-keys" gives
            // PASS/LOW, while "test-keys" or "dev-keys" gives FAIL/HIGH.
            String lower = tags.toLowerCase(Locale.ROOT);
            boolean unsigned = lower.contains("test-keys") || lower.contains("dev-keys");
            return GuardResults.success(new DetectionItem(
                    "Build.TAGS",
                    unsigned ? DetectionStatus.FAIL : DetectionStatus.PASS,
                    unsigned ? "明确命中测试/开发签名标签：" + tags : "Build.TAGS=" + tags + "，未命中test/dev keys",
                    unsigned ? Severity.HIGH : Severity.LOW));
        } catch (Throwable cause) {
            return failure("Build.TAGS/属性检测", cause);
        }
    }

    public static DetectorResult lsPlantHook() {
        return inlineHook();
    }

    /**
     * Any exception other than cancellation ends as an empty result, so a crashing check reads as
     * "no data" rather than as a failure item.
     */
    private static DetectorResult failure(String title, Throwable cause) {
        GuardResults.rethrowCancellation(cause);
        return GuardResults.empty();
    }

    /**
     * Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED, a missing service or any exception all
     * give false.
     */
    private static boolean hasUsageStats(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (ops == null) return false;
            int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable cause) {
            GuardResults.rethrowCancellation(cause);
            return false;
        }
    }

    /**
     * Collects a description for each MT package that is installed, plus counts of definitive
     * lookups and a list of unexpected errors.
     */
    private static PackageProbe findMtPackages(Context context) {
        PackageProbe probe = new PackageProbe();
        PackageManager packageManager = context.getPackageManager();
        for (String pkg : MT_PACKAGES) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(pkg, 0);
                probe.completedLookups++;
                Intent launchIntent = packageManager.getLaunchIntentForPackage(pkg);
                String installer = "";
                try {
                    // From API 30 the installer comes from InstallSourceInfo, earlier from
                    // getInstallerPackageName; String.valueOf turns a null name into "null", so a
                    // package with no recorded installer shows installer=null.
                    if (Build.VERSION.SDK_INT >= 30) {
                        InstallSourceInfo source = packageManager.getInstallSourceInfo(pkg);
                        installer = String.valueOf(source.getInstallingPackageName());
                    } else {
                        installer = String.valueOf(packageManager.getInstallerPackageName(pkg));
                    }
                } catch (Throwable installerCause) {
                    // If the installer query throws, installer stays empty and the installer
                    // suffix is left out of the entry.
                    GuardResults.rethrowCancellation(installerCause);
                }
                // Entries read like "bin.mt.plus(version=x,launchable,installer=y)".
                probe.found.add(pkg + "(version=" + packageInfo.versionName
                        + (launchIntent == null ? ",not-launchable" : ",launchable")
                        + (installer.length() == 0 ? "" : ",installer=" + installer) + ')');
            } catch (PackageManager.NameNotFoundException notInstalled) {
                probe.completedLookups++;
            } catch (Throwable cause) {
                GuardResults.rethrowCancellation(cause);
                // An unexpected error is recorded by package and exception class and does not
                // count as a completed lookup.
                probe.errors.add(pkg + ':' + cause.getClass().getSimpleName());
            }
        }
        return probe;
    }

    /**
     * Without permission the probe returns unauthorized and uncompleted, so mtManager neither
     * reports usage nor counts this source as completed.
     */
    private static UsageProbe queryMtUsage(Context context) {
        UsageProbe probe = new UsageProbe();
        probe.authorized = hasUsageStats(context);
        if (!probe.authorized) return probe;
        try {
            UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usage == null) {
                probe.error = "UsageStatsManager unavailable";
                return probe;
            }
            long end = System.currentTimeMillis();
            // The window is the last 30 days: 30L*24*60*60*1000 = 2,592,000,000 ms, computed in
            // long arithmetic.
            List<UsageStats> statsList = usage.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, end - 30L * 24 * 60 * 60 * 1000L, end);
            if (statsList == null) {
                probe.error = "query returned null";
                return probe;
            }
            // Completion is set only after a non-null list arrives; daily buckets may list one
            // package several times, each giving its own entry with its last-used time.
            probe.completed = true;
            for (UsageStats stats : statsList) {
                String packageName = stats.getPackageName();
                for (String target : MT_PACKAGES) {
                    if (target.equals(packageName)) {
                        probe.found.add(packageName + "(last=" + stats.getLastTimeUsed() + ')');
                    }
                }
            }
        } catch (Throwable cause) {
            GuardResults.rethrowCancellation(cause);
            probe.error = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        }
        return probe;
    }

    private static void collectMtNativePaths(JsonEnvelope envelope,
                                             Set<String> privatePathEvidence,
                                             Set<String> sharedDirectoryEvidence) {
        // Only records whose state is "found", case-insensitively, become evidence; missing or
        // non-object entries are skipped.
        for (int i = 0; i < envelope.records.length(); i++) {
            JSONObject record = envelope.records.optJSONObject(i);
            if (record == null || !"found".equalsIgnoreCase(record.optString("state"))) continue;
            addMtPath(record.optString("path"), "native", privatePathEvidence, sharedDirectoryEvidence);
        }
    }

    /**
     * Both the native and the Java/shell paths go through GuardConstants.addMtPath, which sorts
     * each hit into the private or the shared set.
     */
    private static void addMtPath(String path, String source, Set<String> privatePathEvidence,
                                  Set<String> sharedDirectoryEvidence) {
        GuardConstants.addMtPath(path, source, privatePathEvidence, sharedDirectoryEvidence);
    }

    /**
     * Returns a clone, so tests cannot change the detector's path list.
     */
    static String[] mtPathsForTest() {
        return MT_PATHS.clone();
    }

    static void addMtPathForTest(String path, String source, Set<String> privatePathEvidence,
                                 Set<String> sharedDirectoryEvidence) {
        GuardConstants.addMtPath(path, source, privatePathEvidence, sharedDirectoryEvidence);
    }

    /**
     * completedLookups counts definitive answers, found holds the formatted installed-package
     * entries and errors holds failed lookups.
     */
    private static final class PackageProbe {
        int completedLookups;
        final List<String> found = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
    }

    /**
     * authorized reflects the permission check, completed is set once a query list came back, and
     * error holds the reason a query stopped early.
     */
    private static final class UsageProbe {
        boolean authorized;
        boolean completed;
        String error;
        final List<String> found = new ArrayList<>();
    }
}

package com.torsatec.guard;

import android.content.Context;

import com.torsatec.core.NativeBridge;
import com.torsatec.core.models.ScanContext;
import com.torsatec.guard.v2.model.DeviceIdentity;
import com.torsatec.guard.v2.model.Observation;
import com.torsatec.guard.v2.spi.ProbeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AndroidProbeEnvironment implements ProbeEnvironment {
    private static final int MAX_TEXT_CHARS = 4 * 1024 * 1024;
    private static final String[] PROPERTY_KEYS = {
        "ro.product.manufacturer",
        "ro.product.brand",
        "ro.product.model",
        "ro.product.device",
        "ro.product.name",
        "ro.build.fingerprint",
        "ro.product.vendor.model",
        "ro.product.vendor.device",
        "ro.product.vendor.name",
        "ro.product.odm.model",
        "ro.product.odm.device",
        "ro.product.odm.name",
        "ro.product.system.model",
        "ro.product.system.device",
        "ro.product.system.name",
        "ro.product.product.model",
        "ro.product.product.device",
        "ro.product.product.name",
        "ro.soc.manufacturer",
        "ro.soc.model",
        "ro.board.platform",
        "ro.product.board",
        "persist.magisk.zygisk",
        "persist.zygisk.enable",
        "zygisk_enabled",
        "ro.boot.verifiedbootstate",
        "ro.boot.flash.locked",
        "ro.build.tags"
    };
    private static final String[] HOOK_CLASSES = {
        "de.robv.android.xposed.XposedBridge",
        "de.robv.android.xposed.XC_MethodHook",
        "org.lsposed.lspd.core.Main",
        "org.lsposed.lsplant.LSPlant",
        "com.saurik.substrate.MS$2"
    };

    private final Context context;
    private final ScanContext scanContext;

    AndroidProbeEnvironment(Context context, ScanContext scanContext) {
        this.context = context;
        this.scanContext = scanContext;
    }

    @Override
    public Observation<Set<String>> packageManagerPackages() {
        if (context == null) {
            return Observation.unsupported("Context is null; PackageManager unavailable");
        }
        try {
            Object packageManager = context.getClass().getMethod("getPackageManager").invoke(context);
            if (packageManager == null) {
                return Observation.error("getPackageManager returned null");
            }
            Object result = packageManager.getClass()
                .getMethod("getInstalledPackages", int.class)
                .invoke(packageManager, Integer.valueOf(0));
            if (!(result instanceof Iterable)) {
                return Observation.error("unexpected installed package result");
            }
            Set<String> packages = new LinkedHashSet<String>();
            for (Object info : (Iterable<?>) result) {
                if (info == null) {
                    continue;
                }
                Object name = info.getClass().getField("packageName").get(info);
                if (name != null && !String.valueOf(name).trim().isEmpty()) {
                    packages.add(String.valueOf(name).trim());
                }
            }
            return Observation.available(Collections.unmodifiableSet(packages));
        } catch (Throwable e) {
            return failure("PackageManager inventory", e);
        }
    }

    @Override
    public Observation<Set<String>> targetedPackages(Set<String> candidates) {
        if (context == null) {
            return Observation.unsupported("Context is null; PackageManager unavailable");
        }
        if (candidates == null) {
            return Observation.error("target package set is null");
        }
        try {
            Object packageManager = context.getClass().getMethod("getPackageManager").invoke(context);
            if (packageManager == null) {
                return Observation.error("getPackageManager returned null");
            }
            Method getPackageInfo = packageManager.getClass()
                .getMethod("getPackageInfo", String.class, int.class);
            Method getLaunchIntent = packageManager.getClass()
                .getMethod("getLaunchIntentForPackage", String.class);
            Set<String> installed = new LinkedHashSet<String>();
            for (String candidate : candidates) {
                if (candidate == null || candidate.trim().isEmpty()) {
                    continue;
                }
                String packageName = candidate.trim();
                boolean matched = false;
                try {
                    matched = getPackageInfo.invoke(packageManager, packageName, Integer.valueOf(0)) != null;
                } catch (InvocationTargetException ignored) {
                    matched = false;
                }
                if (!matched) {
                    try {
                        matched = getLaunchIntent.invoke(packageManager, packageName) != null;
                    } catch (InvocationTargetException ignored) {
                        matched = false;
                    }
                }
                if (matched) {
                    installed.add(packageName);
                }
            }
            return Observation.available(Collections.unmodifiableSet(installed));
        } catch (Throwable e) {
            return failure("targeted PackageManager lookup", e);
        }
    }

    @Override
    public Observation<Set<String>> usageStatsPackages() {
        if (context == null) {
            return Observation.unsupported("Context is null; UsageStats unavailable");
        }
        try {
            Object usageStatsManager = context.getClass().getMethod("getSystemService", String.class)
                .invoke(context, "usagestats");
            if (usageStatsManager == null) {
                return Observation.unsupported("UsageStatsManager unavailable");
            }
            Method queryUsageStats = usageStatsManager.getClass().getMethod(
                "queryUsageStats", int.class, long.class, long.class);
            long end = System.currentTimeMillis();
            long begin = end - 7L * 24L * 60L * 60L * 1000L;
            Object result = queryUsageStats.invoke(usageStatsManager, Integer.valueOf(0),
                Long.valueOf(begin), Long.valueOf(end));
            if (!(result instanceof Iterable)) {
                return Observation.denied("UsageStats permission missing or query returned null");
            }
            Set<String> packages = new LinkedHashSet<String>();
            for (Object stats : (Iterable<?>) result) {
                if (stats == null) {
                    continue;
                }
                Object name = stats.getClass().getMethod("getPackageName").invoke(stats);
                if (name != null && !String.valueOf(name).trim().isEmpty()) {
                    packages.add(String.valueOf(name).trim());
                }
            }
            if (packages.isEmpty()) {
                return Observation.denied("UsageStats result empty; permission/completeness cannot be proven");
            }
            return Observation.available(Collections.unmodifiableSet(packages));
        } catch (Throwable e) {
            return failure("UsageStats inventory", e);
        }
    }

    @Override
    public Observation<Set<String>> shellPackages() {
        CommandProbe.Result result = CommandProbe.run(1800L, "cmd", "package", "list", "packages");
        if (!result.usable()) {
            return commandFailure("cmd package list packages", result);
        }
        Set<String> packages = new LinkedHashSet<String>();
        for (String line : lines(result.output)) {
            String name = line.trim();
            if (name.startsWith("package:")) {
                name = name.substring("package:".length());
            }
            int separator = name.indexOf(" installer=");
            if (separator >= 0) {
                name = name.substring(0, separator);
            }
            if (!name.isEmpty() && name.indexOf(' ') < 0) {
                packages.add(name);
            }
        }
        return Observation.available(Collections.unmodifiableSet(packages));
    }

    @Override
    public Observation<Set<String>> dataDirectoryPackages() {
        String[] directories = {"/data/user/0", "/data/data"};
        Set<String> packages = new LinkedHashSet<String>();
        List<String> denied = new ArrayList<String>();
        boolean usable = false;
        for (String path : directories) {
            try {
                String[] entries = new File(path).list();
                if (entries == null) {
                    denied.add(path + ":not-readable");
                    continue;
                }
                usable = true;
                for (String entry : entries) {
                    if (looksLikePackage(entry)) {
                        packages.add(entry);
                    }
                }
            } catch (SecurityException e) {
                denied.add(path + ":" + e.getClass().getSimpleName());
            }
        }
        if (!usable) {
            return Observation.denied("data package directories unavailable: " + denied);
        }
        return Observation.available(Collections.unmodifiableSet(packages));
    }

    @Override
    public Observation<Set<String>> processNames() {
        String output = scanContext == null ? "" : clean(scanContext.getPsOutput());
        if (output.isEmpty()) {
            CommandProbe.Result result = CommandProbe.run(1800L, "ps", "-A");
            if (!result.usable()) {
                return commandFailure("ps -A", result);
            }
            output = result.output;
        }
        Set<String> processes = new LinkedHashSet<String>();
        for (String line : lines(output)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] columns = trimmed.split("\\s+");
            String command = columns[columns.length - 1];
            if ("NAME".equalsIgnoreCase(command) || "CMD".equalsIgnoreCase(command)) {
                continue;
            }
            processes.add(command);
        }
        return Observation.available(Collections.unmodifiableSet(processes));
    }

    @Override
    public Observation<Set<String>> threadNames() {
        try {
            Set<String> threads = new LinkedHashSet<String>();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread != null && thread.getName() != null && !thread.getName().trim().isEmpty()) {
                    threads.add(thread.getName().trim());
                }
            }
            return Observation.available(Collections.unmodifiableSet(threads));
        } catch (Throwable e) {
            return failure("current-process thread inventory", e);
        }
    }

    @Override
    public Observation<Set<String>> stackFrames() {
        try {
            Set<String> frames = new LinkedHashSet<String>();
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                if (stack == null) {
                    continue;
                }
                for (StackTraceElement frame : stack) {
                    if (frame != null) {
                        frames.add(frame.getClassName() + "#" + frame.getMethodName());
                    }
                }
            }
            return Observation.available(Collections.unmodifiableSet(frames));
        } catch (Throwable e) {
            return failure("current-process Java stack inventory", e);
        }
    }

    @Override
    public Observation<String> selfMaps() {
        String maps = join(
            scanContext == null ? "" : clean(scanContext.getMaps()),
            scanContext == null ? "" : clean(scanContext.getNativeMaps()));
        if (!maps.isEmpty()) {
            return Observation.available(maps);
        }
        return readTextFile("/proc/self/maps");
    }

    @Override
    public Observation<String> zygoteMaps() {
        CommandProbe.Result ids = CommandProbe.run(1200L, "pidof", "zygote", "zygote64");
        if (!ids.usable()) {
            return commandFailure("pidof zygote zygote64", ids);
        }
        StringBuilder aggregate = new StringBuilder();
        String[] tokens = ids.output.trim().split("\\s+");
        List<String> problems = new ArrayList<String>();
        for (String pid : tokens) {
            if (!pid.matches("[0-9]+")) {
                continue;
            }
            Observation<String> read = readTextFile("/proc/" + pid + "/maps");
            if (read.isAvailable()) {
                appendBounded(aggregate, read.getValue());
            } else {
                problems.add(pid + "=" + read.getAvailability());
            }
        }
        if (aggregate.length() > 0) {
            return Observation.available(aggregate.toString());
        }
        if (!problems.isEmpty()) {
            return Observation.denied("zygote maps unavailable: " + problems);
        }
        return Observation.error("zygote pid command returned no numeric pid");
    }

    @Override
    public Observation<String> procModules() {
        String fromScanner = scanContext == null ? "" : clean(scanContext.getProcModules());
        if (!fromScanner.isEmpty()) {
            return Observation.available(fromScanner);
        }
        return readTextFile("/proc/modules");
    }

    @Override
    public Observation<Map<String, String>> systemProperties() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (scanContext != null) {
            Map<String, String> boot = scanContext.getBootProperties();
            if (boot != null) {
                values.putAll(boot);
            }
            parseProperties(scanContext.getBuildPropContent(), values);
        }
        CommandProbe.Result getprop = CommandProbe.run(1800L, "getprop");
        if (getprop.usable()) {
            parseGetprop(getprop.output, values);
        }
        try {
            Class<?> systemProperties = Class.forName(
                "android.os.SystemProperties",
                false,
                AndroidProbeEnvironment.class.getClassLoader());
            Method get = systemProperties.getDeclaredMethod("get", String.class);
            for (String key : PROPERTY_KEYS) {
                Object value = get.invoke(null, key);
                String text = value == null ? "" : String.valueOf(value).trim();
                if (!text.isEmpty()) {
                    values.put(key, text);
                }
            }
        } catch (Throwable ignored) {
        }
        if (values.isEmpty()) {
            return Observation.error("system properties unavailable: " +
                (getprop.error != null ? getprop.error : "exit=" + getprop.exitCode));
        }
        return Observation.available(Collections.unmodifiableMap(values));
    }

    @Override
    public Observation<Map<String, String>> environmentVariables() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String fromScanner = scanContext == null ? "" : clean(scanContext.getEnvironContent());
        if (!fromScanner.isEmpty()) {
            for (String entry : fromScanner.split("[\\u0000\\r\\n]+")) {
                int separator = entry.indexOf('=');
                if (separator > 0) {
                    values.put(entry.substring(0, separator), entry.substring(separator + 1));
                }
            }
        }
        try {
            values.putAll(System.getenv());
        } catch (SecurityException e) {
            if (values.isEmpty()) {
                return Observation.denied("process environment denied: " + e);
            }
        }
        return Observation.available(Collections.unmodifiableMap(values));
    }

    @Override
    public Observation<Set<Integer>> listeningPorts() {
        Set<Integer> ports = new LinkedHashSet<Integer>();
        boolean sourceSuccessful = false;
        for (String source : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            Observation<String> table = readTextFile(source);
            if (table.isAvailable()) {
                sourceSuccessful = true;
                parseListeningPorts(table.getValue(), ports);
            }
        }
        if (sourceSuccessful) {
            return Observation.available(Collections.unmodifiableSet(ports));
        }

        try {
            NativeRuntime.ensureInitialized(context);
            if (!NativeRuntime.isGuardReady()) {
                return Observation.unsupported("native socket probe unavailable: " + NativeRuntime.getGuardError());
            }
            JsonEnvelope envelope = JsonEnvelope.parse(
                NativeGuard.nativeScanSockets(new int[] {27042, 27043}));
            String coverage = envelope.coverage;
            String records = envelope.riskRecordsText(32 * 1024);
            if (records.contains("27042")) {
                ports.add(27042);
            }
            if (records.contains("27043")) {
                ports.add(27043);
            }
            if (envelope.hasRisk() || "complete".equals(coverage) && !envelope.hasErrors()) {
                return Observation.available(Collections.unmodifiableSet(ports));
            }
            return Observation.unsupported("native socket coverage=" + coverage);
        } catch (Throwable e) {
            return failure("native socket probe", e);
        }
    }

    @Override
    public Observation<Set<String>> hookClasses() {
        Set<String> detected = new LinkedHashSet<String>();
        List<String> failures = new ArrayList<String>();
        ClassLoader loader = AndroidProbeEnvironment.class.getClassLoader();
        for (String className : HOOK_CLASSES) {
            try {
                Class.forName(className, false, loader);
                detected.add(className);
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable e) {
                failures.add(className + "=" + root(e).getClass().getSimpleName());
            }
        }
        if (!failures.isEmpty()) {
            return Observation.error("hook class checks incomplete: " + failures);
        }
        return Observation.available(Collections.unmodifiableSet(detected));
    }

    @Override
    public Observation<Set<String>> nativeSignals() {
        try {
            NativeRuntime.ensureInitialized(context);
            if (!NativeRuntime.isGuardReady()) {
                return Observation.unsupported("native hook probe unavailable: " + NativeRuntime.getGuardError());
            }
            JsonEnvelope envelope = JsonEnvelope.parse(
                NativeGuard.nativeCheckSelfHooks(new String[] {
                    "open", "openat", "access", "faccessat", "stat", "fstat",
                    "read", "pread64", "mmap", "mprotect", "pthread_create",
                    "fopen", "dlopen", "android_dlopen_ext", "dlsym"
                }));
            String coverage = envelope.coverage;
            Set<String> signals = new LinkedHashSet<String>();
            if (envelope.hasRisk()) {
                signals.add(envelope.riskRecordsText(64 * 1024));
            }
            if (envelope.hasRisk() || "complete".equals(coverage) && !envelope.hasErrors()) {
                return Observation.available(Collections.unmodifiableSet(signals));
            }
            return Observation.unsupported("native hook coverage=" + coverage);
        } catch (Throwable e) {
            return failure("native hook probe", e);
        }
    }

    @Override
    public Observation<Set<String>> nativePathHits(Set<String> paths) {
        if (paths == null) {
            return Observation.error("native path target set is null");
        }
        try {
            NativeRuntime.ensureInitialized(context);
            if (!NativeRuntime.isGuardReady()) {
                return Observation.unsupported("native path probe unavailable: " + NativeRuntime.getGuardError());
            }
            JsonEnvelope envelope = JsonEnvelope.parse(
                NativeGuard.nativeProbePaths(paths.toArray(new String[paths.size()])));
            String coverage = envelope.coverage;
            Set<String> hits = new LinkedHashSet<String>();
            String risks = envelope.riskRecordsText(128 * 1024);
            for (String path : paths) {
                if (risks.contains(path)) {
                    hits.add(path);
                }
            }
            if (envelope.hasRisk() && hits.isEmpty()) {
                return Observation.error("native path risk could not be attributed to a requested path");
            }
            if (envelope.hasRisk() || "complete".equals(coverage) && !envelope.hasErrors()) {
                return Observation.available(Collections.unmodifiableSet(hits));
            }
            return Observation.unsupported("native path coverage=" + coverage);
        } catch (Throwable e) {
            return failure("native multi-path probe", e);
        }
    }

    @Override
    public Observation<Set<String>> nativeProcessHits(Set<String> keywords) {
        if (keywords == null) {
            return Observation.error("native process keyword set is null");
        }
        try {
            NativeRuntime.ensureInitialized(context);
            if (!NativeRuntime.isGuardReady()) {
                return Observation.unsupported("native process probe unavailable: " + NativeRuntime.getGuardError());
            }
            JsonEnvelope envelope = JsonEnvelope.parse(
                NativeGuard.nativeScanProcesses(keywords.toArray(new String[keywords.size()])));
            String coverage = envelope.coverage;
            Set<String> hits = new LinkedHashSet<String>();
            String risks = envelope.riskRecordsText(128 * 1024).toLowerCase(Locale.ROOT);
            for (String keyword : keywords) {
                if (risks.contains(keyword.toLowerCase(Locale.ROOT))) {
                    hits.add(keyword);
                }
            }
            if (envelope.hasRisk() && hits.isEmpty()) {
                return Observation.error("native process risk could not be attributed to a keyword");
            }
            if (envelope.hasRisk() || "complete".equals(coverage) && !envelope.hasErrors()) {
                return Observation.available(Collections.unmodifiableSet(hits));
            }
            return Observation.unsupported("native process coverage=" + coverage);
        } catch (Throwable e) {
            return failure("native process probe", e);
        }
    }

    @Override
    public Observation<Set<String>> nativeSocketSignals() {
        try {
            NativeRuntime.ensureInitialized(context);
            if (!NativeRuntime.isGuardReady()) {
                return Observation.unsupported("native socket probe unavailable: " + NativeRuntime.getGuardError());
            }
            JsonEnvelope envelope = JsonEnvelope.parse(
                NativeGuard.nativeScanSockets(new int[] {27042, 27043}));
            String coverage = envelope.coverage;
            Set<String> signals = new LinkedHashSet<String>();
            if (envelope.hasRisk()) {
                signals.add(envelope.riskRecordsText(64 * 1024));
            }
            if (envelope.hasRisk() || "complete".equals(coverage) && !envelope.hasErrors()) {
                return Observation.available(Collections.unmodifiableSet(signals));
            }
            return Observation.unsupported("native socket coverage=" + coverage);
        } catch (Throwable e) {
            return failure("native active socket probe", e);
        }
    }

    @Override
    public Observation<String> nativeInjectionReport() {
        try {
            String report = NativeBridge.nativeCheckInjection();
            if (report == null) {
                return Observation.error("native linker injection report is null");
            }
            return Observation.available(report.trim());
        } catch (Throwable e) {
            return failure("native linker injection probe", e);
        }
    }

    @Override
    public Observation<String> mountInfo() {
        try {
            String mountInfo = clean(NativeBridge.nativeReadMountInfo());
            if (!mountInfo.isEmpty()) {
                return Observation.available(mountInfo);
            }
        } catch (Throwable ignored) {
        }
        return readTextFile("/proc/self/mountinfo");
    }

    @Override
    public Observation<DeviceIdentity> deviceIdentity() {
        try {
            Class<?> build = Class.forName(
                "android.os.Build",
                false,
                AndroidProbeEnvironment.class.getClassLoader());
            return Observation.available(new DeviceIdentity(
                staticString(build, "MANUFACTURER"),
                staticString(build, "BRAND"),
                staticString(build, "MODEL"),
                staticString(build, "DEVICE"),
                staticString(build, "PRODUCT"),
                staticString(build, "FINGERPRINT"),
                staticString(build, "SOC_MANUFACTURER"),
                staticString(build, "SOC_MODEL"),
                staticString(build, "BOARD")));
        } catch (Throwable e) {
            return failure("android.os.Build identity", e);
        }
    }

    @Override
    public Observation<Boolean> pathExists(String path) {
        if (path == null || !path.startsWith("/")) {
            return Observation.error("path must be absolute");
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                return Observation.available(Boolean.TRUE);
            }
            // A missing path only counts as absent when its nearest existing ancestor is listable.
            File ancestor = file.getParentFile();
            while (ancestor != null && !ancestor.exists()) {
                ancestor = ancestor.getParentFile();
            }
            if (ancestor != null && ancestor.canRead() && ancestor.canExecute()) {
                return Observation.available(Boolean.FALSE);
            }
            return Observation.denied("existence cannot be distinguished from access denial: " + path);
        } catch (SecurityException e) {
            return Observation.denied("path access denied: " + path + ": " + e.getMessage());
        } catch (Throwable e) {
            return Observation.error("path probe failed: " + path + ": " + e);
        }
    }

    private static Observation<String> readTextFile(String path) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) >= 0) {
                    if (builder.length() + read > MAX_TEXT_CHARS) {
                        return Observation.error(path + " exceeds read bound " + MAX_TEXT_CHARS);
                    }
                    builder.append(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
            return Observation.available(builder.toString());
        } catch (SecurityException e) {
            return Observation.denied(path + ": " + e.getMessage());
        } catch (FileNotFoundException e) {
            if (new File(path).exists()) {
                return Observation.denied(path + ": " + e.getMessage());
            }
            return Observation.error(path + " not found");
        } catch (Throwable e) {
            return Observation.error(path + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void parseListeningPorts(String content, Set<Integer> ports) {
        for (String line : lines(content)) {
            String[] columns = line.trim().split("\\s+");
            // State column "0A" is TCP_LISTEN; the local address ends with ":<hex port>".
            if (columns.length < 4 || !"0A".equalsIgnoreCase(columns[3])) {
                continue;
            }
            int separator = columns[1].lastIndexOf(':');
            if (separator < 0) {
                continue;
            }
            try {
                ports.add(Integer.valueOf(Integer.parseInt(columns[1].substring(separator + 1), 16)));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static void parseProperties(String content, Map<String, String> values) {
        for (String line : lines(content)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int separator = trimmed.indexOf('=');
            if (separator > 0) {
                values.put(trimmed.substring(0, separator).trim(), trimmed.substring(separator + 1).trim());
            }
        }
    }

    private static void parseGetprop(String content, Map<String, String> values) {
        for (String line : lines(content)) {
            String trimmed = line.trim();
            int separator = trimmed.indexOf("]: [");
            if (!trimmed.startsWith("[") || separator < 0 || !trimmed.endsWith("]")) {
                continue;
            }
            String key = trimmed.substring(1, separator);
            String value = trimmed.substring(separator + 4, trimmed.length() - 1);
            if (!key.isEmpty()) {
                values.put(key, value);
            }
        }
    }

    private static String staticString(Class<?> build, String name) {
        try {
            Object value = build.getField(name).get(null);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable e) {
            return "";
        }
    }

    private static boolean looksLikePackage(String name) {
        return name != null && name.indexOf('.') > 0 && name.indexOf('/') < 0;
    }

    private static String[] lines(String content) {
        String normalized = clean(content);
        return normalized.split("\\r?\\n");
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static String join(String first, String second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        return first + '\n' + second;
    }

    private static void appendBounded(StringBuilder builder, String value) {
        if (builder.length() + value.length() + 1 > MAX_TEXT_CHARS) {
            throw new IllegalStateException("combined text exceeds read bound " + MAX_TEXT_CHARS);
        }
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append(value);
    }

    private static <T> Observation<T> commandFailure(String commandType, CommandProbe.Result result) {
        String error = result.error != null ? result.error : "exit=" + result.exitCode;
        String lower = error.toLowerCase(Locale.ROOT);
        if (lower.contains("permission") || lower.contains("denied")) {
            return Observation.denied(commandType + ": " + error);
        }
        if (lower.contains("timeout")) {
            return Observation.timeout(commandType + ": " + error);
        }
        return Observation.error(commandType + ": " + error);
    }

    private static <T> Observation<T> failure(String subject, Throwable throwable) {
        Throwable root = root(throwable);
        String message = subject + ": " + root.getClass().getSimpleName() + ": " + root.getMessage();
        if (root instanceof SecurityException) {
            return Observation.denied(message);
        }
        return Observation.error(message);
    }

    private static Throwable root(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }
}

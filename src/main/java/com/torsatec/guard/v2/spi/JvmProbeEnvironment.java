/*
 * Implements the probe interface using only what a plain JVM can read: /proc files, a snapshot of
 * the current threads, JVM system properties, environment variables and class loading. Each
 * Android-service and native query returns unsupported immediately and ignores its arguments.
 * Readings that succeed are collected into insertion-ordered sets or maps and returned as
 * unmodifiable snapshots of the moment of the call. Failures become Observation states instead of
 * exceptions: a missing source is unsupported, a permission problem is denied, and other I/O
 * faults are error. The class has no fields, so calls are independent and can be made in any
 * order.
 */
package com.torsatec.guard.v2.spi;

import com.torsatec.guard.v2.model.DeviceIdentity;
import com.torsatec.guard.v2.model.Observation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** 纯 JVM 下的最小探测环境，无法获取的能力返回 unsupported。 */
public final class JvmProbeEnvironment implements ProbeEnvironment {
    /**
     * These five Android-only sources return unsupported on every JVM, and targetedPackages does
     * not read its set argument.
     */
    @Override public Observation<Set<String>> packageManagerPackages() { return Observation.unsupported("需要 Android PackageManager 适配器"); }
    @Override public Observation<Set<String>> targetedPackages(Set<String> packageNames) { return Observation.unsupported("需要 Android PackageManager 精确查询适配器"); }
    @Override public Observation<Set<String>> usageStatsPackages() { return Observation.unsupported("需要 Android UsageStatsManager 适配器"); }
    @Override public Observation<Set<String>> shellPackages() { return Observation.unsupported("核心不执行 pm shell 命令"); }
    @Override public Observation<Set<String>> dataDirectoryPackages() { return Observation.unsupported("核心不枚举受保护 Android data 目录"); }
    @Override
    public Observation<Set<String>> processNames() {
        // A host without /proc is reported as unsupported; a /proc that exists but cannot be
        // listed is reported as denied.
        Path proc = Paths.get("/proc");
        if (!Files.isDirectory(proc)) return Observation.unsupported("当前 JVM 无 /proc");
        Set<String> names = new LinkedHashSet<String>();
        File[] entries = proc.toFile().listFiles();
        if (entries == null) return Observation.denied("不能列出 /proc");
        for (File entry : entries) {
            // Only directories whose names are all digits, such as /proc/1234, are process
            // entries; /proc/self, /proc/net and similar entries are skipped.
            if (!entry.isDirectory() || !entry.getName().matches("[0-9]+")) continue;
            Path comm = entry.toPath().resolve("comm");
            try {
                // comm holds the short process name with a trailing newline, which trim removes;
                // two processes with the same name produce one set entry.
                String name = new String(Files.readAllBytes(comm), StandardCharsets.UTF_8).trim();
                if (!name.isEmpty()) names.add(name);
            } catch (IOException ignored) {
                // 进程可能在扫描中退出或不可读，跳过该进程继续扫描。
            }
        }
        return Observation.available(Collections.unmodifiableSet(names));
    }
    @Override public Observation<Set<String>> threadNames() {
        Set<String> names = new LinkedHashSet<String>();
        // getAllStackTraces snapshots the live threads at this moment; threads that share a name
        // collapse into one entry.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != null && thread.getName() != null) names.add(thread.getName());
        }
        return Observation.available(Collections.unmodifiableSet(names));
    }
    @Override public Observation<Set<String>> stackFrames() {
        Set<String> frames = new LinkedHashSet<String>();
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            if (stack == null) continue;
            for (StackTraceElement frame : stack) {
                // Frames are keyed as class#method with no file or line, e.g.
                // java.lang.Thread#run, so the same method seen in several threads or at several
                // depths appears once.
                if (frame != null) frames.add(frame.getClassName() + "#" + frame.getMethodName());
            }
        }
        return Observation.available(Collections.unmodifiableSet(frames));
    }
    @Override public Observation<String> selfMaps() { return readText(Paths.get("/proc/self/maps")); }
    @Override public Observation<String> zygoteMaps() { return Observation.unsupported("JVM 核心不猜测或提权读取 zygote maps"); }
    @Override public Observation<String> procModules() { return readText(Paths.get("/proc/modules")); }
    @Override
    public Observation<Map<String, String>> systemProperties() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        Properties properties = System.getProperties();
        // stringPropertyNames includes default-list keys and skips entries whose key or value is
        // not a String; copying the values detaches the result from later System.setProperty
        // calls.
        for (String key : properties.stringPropertyNames()) values.put(key, properties.getProperty(key));
        return Observation.available(Collections.unmodifiableMap(values));
    }
    @Override
    public Observation<Map<String, String>> environmentVariables() {
        // Copied so the result is a detached snapshot; its order follows the iteration order of
        // System.getenv.
        return Observation.available(Collections.unmodifiableMap(new LinkedHashMap<String, String>(System.getenv())));
    }
    @Override
    public Observation<Set<Integer>> listeningPorts() {
        Set<Integer> ports = new LinkedHashSet<Integer>();
        boolean ok = parsePorts(Paths.get("/proc/net/tcp"), ports);
        // The non-short-circuit |= makes sure tcp6 is parsed even when tcp succeeded, and both are
        // merged into one set; the result is available if either file was readable, so a readable
        // tcp with a missing tcp6 still gives available.
        ok |= parsePorts(Paths.get("/proc/net/tcp6"), ports);
        return ok ? Observation.available(Collections.unmodifiableSet(ports)) : Observation.unsupported("当前 JVM 无可读 /proc/net/tcp*");
    }
    @Override
    public Observation<Set<String>> hookClasses() {
        String[] names = new String[]{"de.robv.android.xposed.XposedBridge", "de.robv.android.xposed.XC_MethodHook", "com.saurik.substrate.MS$2"};
        Set<String> loaded = new LinkedHashSet<String>();
        ClassLoader loader = JvmProbeEnvironment.class.getClassLoader();
        for (String name : names) {
            // initialize=false loads the class without running its static initialiser.
            try { Class.forName(name, false, loader); loaded.add(name); }
            catch (ClassNotFoundException ignored) { // 缺失是正常环境观察结果
            } catch (LinkageError error) { return Observation.error(name + ": " + error); }
        }
        return Observation.available(Collections.unmodifiableSet(loaded));
    }
    @Override public Observation<Set<String>> nativeSignals() { return Observation.unsupported("需要 libnative_guard 适配器"); }
    @Override public Observation<Set<String>> nativePathHits(Set<String> paths) { return Observation.unsupported("需要 libnative_guard 多路径适配器"); }
    @Override public Observation<Set<String>> nativeProcessHits(Set<String> names) { return Observation.unsupported("需要 libnative_guard 进程适配器"); }
    @Override public Observation<Set<String>> nativeSocketSignals() { return Observation.unsupported("需要 libnative_guard 主动 socket 适配器"); }
    @Override public Observation<String> nativeInjectionReport() { return Observation.unsupported("需要 NativeBridge linker 注入适配器"); }
    @Override public Observation<String> mountInfo() { return readText(Paths.get("/proc/self/mountinfo")); }
    @Override
    public Observation<DeviceIdentity> deviceIdentity() {
        // Reads ro.* keys as JVM system properties; manufacturer, model and device are required,
        // while the other six fields default to the empty string.
        String manufacturer = System.getProperty("ro.product.manufacturer", "");
        String model = System.getProperty("ro.product.model", "");
        String device = System.getProperty("ro.product.device", "");
        if (manufacturer.isEmpty() || model.isEmpty() || device.isEmpty()) {
            return Observation.unsupported("非 Android JVM 或缺少 Build 适配器");
        }
        return Observation.available(new DeviceIdentity(
            manufacturer,
            System.getProperty("ro.product.brand", ""),
            model,
            device,
            System.getProperty("ro.product.name", ""),
            System.getProperty("ro.build.fingerprint", ""),
            System.getProperty("ro.soc.manufacturer", ""),
            System.getProperty("ro.soc.model", ""),
            System.getProperty("ro.board.platform", "")));
    }
    @Override
    public Observation<Boolean> pathExists(String path) {
        try {
            // NOFOLLOW_LINKS checks the link itself, so a symbolic link whose target is gone still
            // counts as existing.
            Files.readAttributes(Paths.get(path), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return Observation.available(Boolean.TRUE);
        } catch (NoSuchFileException absent) {
            // Absence is an ordinary answer here, available FALSE, whereas readText maps a missing
            // file to unsupported.
            return Observation.available(Boolean.FALSE);
        } catch (AccessDeniedException denied) {
            return Observation.denied(path + ": " + denied.getMessage());
        } catch (SecurityException denied) {
            return Observation.denied(path + ": " + denied.getMessage());
        } catch (IOException error) {
            return Observation.error(path + ": " + error.getMessage());
        }
    }
    private static Observation<String> readText(Path path) {
        // Loads the whole file into memory at once as UTF-8; the path text prefixes every denied
        // or error message.
        try { return Observation.available(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)); }
        catch (NoSuchFileException absent) { return Observation.unsupported(path + " 不存在"); }
        catch (AccessDeniedException denied) { return Observation.denied(path + ": " + denied.getMessage()); }
        catch (SecurityException denied) { return Observation.denied(path + ": " + denied.getMessage()); }
        catch (IOException error) { return Observation.error(path + ": " + error.getMessage()); }
    }
    private static boolean parsePorts(Path path, Set<Integer> output) {
        // A missing or unreadable file returns false, so the caller can tell it apart from a
        // readable file that has no matching rows.
        if (!Files.isReadable(path)) return false;
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.US_ASCII)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                // A row needs at least four whitespace-separated columns: slot, local address,
                // remote address and state.
                if (columns.length < 4 || "st".equals(columns[0])) continue;
                String[] addressAndPort = columns[1].split(":");
                // columns[1] is address:port in hex and must split into exactly two parts; only
                // rows whose state column is 0A, in any letter case, are kept, and the port is
                // parsed as hex, so 0100007F:1F90 gives port 8080.
                if (addressAndPort.length == 2 && "0A".equalsIgnoreCase(columns[3])) {
                    try { output.add(Integer.parseInt(addressAndPort[1], 16)); }
                    catch (NumberFormatException ignored) { // 坏行不应丢弃其余可信数据
                    }
                }
            }
            // Returns true even when no row matched; if reading fails partway, the ports already
            // added stay in the output set even though false is returned.
            return true;
        } catch (IOException error) {
            return false;
        }
    }
}

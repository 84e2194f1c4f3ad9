/*
 * Runs a fixed sequence of 42 low-level checks through JNI and turns each answer into one
 * DetectionItem for a single report category. The static initializer tries once to load the native
 * library and records the outcome in a shared flag. detect reads that flag before calling any
 * native method. Each call is wrapped so that a thrown Exception leaves a preset default, and each
 * result is mapped to a DetectionStatus by thresholds or case-sensitive substring tests. After all
 * items are added, the highest status ordinal decides the RiskLevel returned in the CategoryResult
 * with the category name and icon.
 */
package com.torsatec.detector;

import android.content.Context;

import com.torsatec.model.CategoryResult;
import com.torsatec.model.DetectionItem;
import com.torsatec.model.DetectionStatus;
import com.torsatec.model.IDetector;
import com.torsatec.model.RiskLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

/**
 * Native 层检测模块
 * 通过 JNI 调用 C++ 实现的底层检测
 */
public final class NativeDetectorBridge implements IDetector {

    /**
     * Static and written only by the initializer below, so every instance shares one load outcome;
     * false makes detect skip every native call.
     */
    private static boolean nativeLoaded = false;
    /**
     * Fixed label returned by getCategoryName and placed on every CategoryResult this detector
     * builds, including the early one produced when loading fails.
     */
    private final String categoryName = "Native层深度检测";
    private final String categoryIcon = "⚡";

    static {
        // Runs once when the class initializes; an UnsatisfiedLinkError is caught so the class
        // still loads and detect can report the failure as an item instead of the class failing to
        // initialize.
        try {
            System.loadLibrary("torsatec");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
        }
    }

    /* Native 方法声明 */
    public native boolean nativeCheckSu();
    /**
     * Each native method is bound against the library loaded above; detect reads booleans as found
     * or not found, ints through thresholds, and strings as an empty answer meaning nothing was
     * reported.
     */
    public native boolean nativeCheckMagisk();
    public native boolean nativeCheckFridaMaps();
    public native boolean nativeCheckFridaPort();
    public native boolean nativeCheckFridaSocket();
    public native boolean nativeCheckPtrace();
    public native int     nativeGetTracerPid();
    public native boolean nativeCheckXposed();
    public native boolean nativeCheckEmulator();
    public native String  nativeGetSELinuxStatus();
    public native String  nativeGetSystemProp(String name);
    public native String  nativeGetAllMapsInfo();
    public native boolean nativeCheckMemoryIntegrity();
    public native int     nativeCheckSandboxPids();
    public native int     nativeGetSensorCount();
    public native boolean nativeCheckThermalFiles();
    public native boolean nativeCheckContainer();
    public native String  nativeCheckMagiskMounts();
    public native String  nativeCheckCustomRom();
    public native int     nativeCheckAnonElfMaps();
    public native String  nativeCheckFridaAllPorts();
    public native String  nativeCheckServiceList();
    public native String  nativeGetKernelInfo();
    public native long    nativeGetDiskSize();
    public native String  nativeCheckJitCache();
    public native boolean nativeCheckOverlayFS();
    public native String  nativeCheckCloudPhone();
    public native String  nativeCheckMountConsistency();
    public native String  nativeCheckHideModules();
    public native String  nativeCheckPropTampering();
    public native String  nativeCheckMagiskPackage();
    public native String  nativeCheckSvcSyscall();
    public native String  nativeCheckInlineHook();
    public native int     nativeCheckSeccompStatus(); // 0=未启用 1=strict 2=filter
    public native String  nativeCheckSuspiciousFd();  // 返回可疑FD描述（空=正常）
    public native String  nativeCheckMapsAnomaly();   // RWX段/被hook段列表
    public native String  nativeCheckEnvVars();       // LD_PRELOAD/CLASSPATH注入检测
    public native String  nativeCheckAllThreadsTracer(); // 全线程tracer检测
    public native String  nativeCheckLinkerConfig();    // Linker命名空间异常
    /** Syscall直通扫描（绕过libc PLT hook） */
    public native String nativeSyscallScan();
    /** KernelSU 内核级检测 prctl(0xDEADBEEF)（返回版本号>0为KSU，-1为KSU拒绝查询，0为未装） */
    public native int nativeDetectKSU();
    /** Unix Socket 守护进程扫描（KSU daemon/magisk socket） */
    public native String nativeCheckUnixSockets();
    /** 内核/进程深度扫描（[KERN]/[KSYM]/[KMOD]/[CAP]/[GRP]/[NS]/[CTX]/[SEL]/[KSU] 标签，空=正常） */
    public native String nativeAdvancedScan();

    /**
     * Builds the whole report synchronously: the continuation argument is never used, and the
     * finished CategoryResult is returned directly as the Object result. Items are appended in a
     * fixed order, one per numbered step, so list position matches step number.
     */
    @Override
    public Object detect(
            Context context, Continuation continuation) {

        // Every item lands here, and the final risk is computed from this list alone, so any item
        // added in this method takes part in the maximum.
        List<DetectionItem> items = new ArrayList<>();

        // Without this guard, each native call below would throw UnsatisfiedLinkError, which is an
        // Error and not an Exception, so the per-check catch blocks would not absorb it.
        if (!nativeLoaded) {
            items.add(new DetectionItem(
                    "Native库加载", "Native检测库加载状态",
                    DetectionStatus.UNKNOWN, "Native库加载失败，无法进行底层检测"));
            // The early exit returns exactly one UNKNOWN item with a fixed RiskLevel.LOW and skips
            // the maximum-status calculation at the end.
            return new CategoryResult(
                    getCategoryName(), getCategoryIcon(), items, RiskLevel.LOW);
        }

        // 1. Native Su 检测
        boolean nativeSu = false;
        // This pattern repeats for every check. The local is preset to a default before the call,
        // so if the native call throws an Exception, the item is still added with that default and
        // the rest of the report continues.
        try { nativeSu = nativeCheckSu(); } catch (Exception e) {}
        String suVal = nativeSu ? "Native层发现su" : "Native层未发现su";
        items.add(new DetectionItem(
                "Native ROOT检测",
                "C++层直接检测su文件（绕过Java Hook）",
                nativeSu ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, suVal));

        // 2. Native Magisk 检测
        boolean nativeMagisk = false;
        try { nativeMagisk = nativeCheckMagisk(); } catch (Exception e) {}
        String magiskVal = nativeMagisk ? "Native层发现Magisk" : "Native层未发现Magisk";
        items.add(new DetectionItem(
                "Native Magisk检测",
                "C++层直接检测Magisk文件",
                nativeMagisk ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, magiskVal));

        // 3. Native Frida 检测（maps）
        boolean nativeFrida = false;
        try { nativeFrida = nativeCheckFridaMaps(); } catch (Exception e) {}
        String fridaVal = nativeFrida ? "Native层发现Frida注入" : "正常";
        items.add(new DetectionItem(
                "Native Frida内存检测",
                "C++层读取/proc/self/maps检测Frida注入",
                nativeFrida ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, fridaVal));

        // 4. Native Frida 端口检测
        boolean nativePort = false;
        try { nativePort = nativeCheckFridaPort(); } catch (Exception e) {}
        String portVal = nativePort ? "Frida端口27042可连接" : "正常";
        items.add(new DetectionItem(
                "Native Frida端口检测",
                "C++层socket连接检测27042端口",
                nativePort ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, portVal));

        // 5. Native Frida Socket 检测
        boolean nativeSocket = false;
        try { nativeSocket = nativeCheckFridaSocket(); } catch (Exception e) {}
        String socketVal = nativeSocket ? "发现Frida Socket" : "正常";
        items.add(new DetectionItem(
                "Native Frida Socket检测",
                "C++层检测Unix Domain Socket中的Frida通信",
                nativeSocket ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, socketVal));

        // 6. ptrace 反调试检测
        boolean nativePtrace = false;
        try { nativePtrace = nativeCheckPtrace(); } catch (Exception e) {}
        String ptraceVal = nativePtrace ? "进程已被ptrace追踪！" : "正常";
        items.add(new DetectionItem(
                "ptrace 反调试",
                "通过ptrace检测是否被调试器附加",
                nativePtrace ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, ptraceVal));

        // 7. TracerPid 检测
        int tracerPid = 0;
        try { tracerPid = nativeGetTracerPid(); } catch (Exception e) {}
        String tracerVal = "TracerPid = " + tracerPid;
        // A tracerPid above zero gives CRITICAL; zero, which is also the default when the call
        // throws, or any negative value gives SAFE. Example: 1234 yields CRITICAL with the value
        // "TracerPid = 1234".
        items.add(new DetectionItem(
                "Native TracerPid",
                "C++层读取TracerPid（绕过Hook）",
                tracerPid > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, tracerVal));

        // 8. Xposed 检测
        boolean nativeXposed = false;
        try { nativeXposed = nativeCheckXposed(); } catch (Exception e) {}
        String xposedVal = nativeXposed ? "Native层发现Xposed框架" : "正常";
        items.add(new DetectionItem(
                "Native Xposed检测",
                "C++层检测Xposed/LSPosed框架",
                nativeXposed ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, xposedVal));

        // 9. 模拟器检测
        boolean nativeEmu = false;
        try { nativeEmu = nativeCheckEmulator(); } catch (Exception e) {}
        String emuVal = nativeEmu ? "Native层发现模拟器特征" : "正常";
        items.add(new DetectionItem(
                "Native 模拟器检测",
                "C++层检测模拟器特征文件",
                nativeEmu ? DetectionStatus.CRITICAL : DetectionStatus.SAFE, emuVal));

        // 10. SELinux 状态
        String selinuxStatus = "unknown";
        try { selinuxStatus = nativeGetSELinuxStatus(); } catch (Exception e) {}
        // Exact, case-sensitive comparison: only "Enforcing" is SAFE and only "Permissive" is
        // DANGER. The "unknown" default, or any other text such as a lower-case "enforcing",
        // becomes UNKNOWN.
        DetectionStatus selinuxSt = "Enforcing".equals(selinuxStatus) ? DetectionStatus.SAFE
                : "Permissive".equals(selinuxStatus) ? DetectionStatus.DANGER : DetectionStatus.UNKNOWN;
        String selinuxVal = "SELinux: " + selinuxStatus;
        items.add(new DetectionItem(
                "Native SELinux状态",
                "C++层直接读取SELinux状态",
                selinuxSt, selinuxVal));

        // 11. /proc/self/maps 全量扫描
        String allMapsInfo = "";
        try { allMapsInfo = nativeGetAllMapsInfo(); } catch (Exception e) {}
        // Any non-empty answer counts as a hit, and the text is shown after a fixed prefix, so the
        // item lists everything reported; only an empty string is SAFE.
        DetectionStatus mapsSt = allMapsInfo.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String mapsVal = allMapsInfo.length() > 0 ? "发现可疑映射:\n" + allMapsInfo : "未发现可疑映射";
        items.add(new DetectionItem(
                "可疑内存映射",
                "Native层扫描所有可疑的内存映射",
                mapsSt, mapsVal));

        // 12. 内存完整性校验
        boolean memoryBroken = false;
        try { memoryBroken = nativeCheckMemoryIntegrity(); } catch (Exception e) {}
        DetectionStatus memSt = memoryBroken ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String memVal = memoryBroken ? "libc.so内存指令被修改！存在inline hook" : "libc.so指令完整";
        items.add(new DetectionItem(
                "内存指令完整性",
                "对比libc.so文件与内存中的指令累加值，检测inline hook",
                memSt, memVal));

        // 13. 沙箱多PID检测
        int sandboxPids = 1;
        try { sandboxPids = nativeCheckSandboxPids(); } catch (Exception e) {}
        // Thresholds on the process count: above 10 is CRITICAL, 7 to 10 is WARNING, and 6 or
        // fewer is SAFE. For example, 8 yields WARNING and 11 yields CRITICAL, while the default
        // of 1 used when the call throws lands on SAFE.
        DetectionStatus sandboxSt = sandboxPids > 10 ? DetectionStatus.CRITICAL
                : sandboxPids > 6 ? DetectionStatus.WARNING : DetectionStatus.SAFE;
        String sandboxVal = "同UID进程数: " + sandboxPids + " (正常≤6)";
        items.add(new DetectionItem(
                "沙箱多PID检测",
                "检测同UID下进程数量，沙箱会预启动额外进程",
                sandboxSt, sandboxVal));

        // 14. 传感器硬件指纹（模拟器通常<3个传感器）
        int sensorCount = 20;
        try { sensorCount = nativeGetSensorCount(); } catch (Exception e) {}
        // Lower counts rank worse: 0 to 2 is DANGER, 3 or 4 is WARNING, and 5 and up is SAFE. The
        // default of 20 means a thrown Exception reads as SAFE rather than as missing sensors.
        DetectionStatus sensorSt = sensorCount < 3 ? DetectionStatus.DANGER
                : sensorCount < 5 ? DetectionStatus.WARNING : DetectionStatus.SAFE;
        String sensorVal = "传感器节点数: " + sensorCount;
        items.add(new DetectionItem(
                "传感器数量(sysfs)",
                "通过sysfs检测传感器数量，模拟器通常<3",
                sensorSt, sensorVal));

        // 15. 温度传感器（模拟器/云手机无真实温度）
        boolean hasThermal = true;
        // hasThermal starts true, so a failed call reports a sensor as present; only an explicit
        // false from the native side raises the item to DANGER.
        try { hasThermal = nativeCheckThermalFiles(); } catch (Exception e) {}
        DetectionStatus thermalSt = !hasThermal ? DetectionStatus.DANGER : DetectionStatus.SAFE;
        String thermalVal = hasThermal ? "检测到真实温度传感器" : "未检测到温度传感器（疑似模拟器/云手机）";
        items.add(new DetectionItem(
                "温度传感器",
                "检测thermal_zone温度文件，模拟器无真实温度",
                thermalSt, thermalVal));

        // 16. 容器环境检测
        boolean inContainer = false;
        try { inContainer = nativeCheckContainer(); } catch (Exception e) {}
        DetectionStatus containerSt = inContainer ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String containerVal = inContainer ? "检测到容器化环境！" : "非容器环境";
        items.add(new DetectionItem(
                "容器化环境检测",
                "检测Docker/LXC/K8s容器特征（云手机常用）",
                containerSt, containerVal));

        // 17. Magisk/KSU 挂载点
        String magiskMounts = "";
        try { magiskMounts = nativeCheckMagiskMounts(); } catch (Exception e) {}
        // As with the maps scan, the only SAFE outcome is an empty string; the raw answer follows
        // a fixed prefix so each reported mount is visible.
        DetectionStatus mountSt = magiskMounts.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String mountVal = magiskMounts.length() > 0 ? "发现可疑挂载:\n" + magiskMounts : "未发现异常挂载";
        items.add(new DetectionItem(
                "Magisk挂载点",
                "检测mountinfo中Magisk/KSU/overlay挂载",
                mountSt, mountVal));

        // 18. 品牌ROM匹配
        String customRom = "";
        try { customRom = nativeCheckCustomRom(); } catch (Exception e) {}
        // The "MISMATCH" branch and the non-empty branch both yield WARNING, so any non-empty
        // answer warns and only an empty string is SAFE.
        DetectionStatus romSt = StringsKt.contains(customRom, "MISMATCH", false) ? DetectionStatus.WARNING
                : customRom.length() > 0 ? DetectionStatus.WARNING : DetectionStatus.SAFE;
        // trim removes surrounding whitespace, such as a trailing newline, before display; it
        // returns a CharSequence, hence the toString call.
        String romVal = customRom.length() > 0 ? StringsKt.trim(customRom).toString() : "品牌与ROM匹配正常";
        items.add(new DetectionItem(
                "品牌ROM匹配",
                "通过__system_property_get检测ROM与品牌是否匹配",
                romSt, romVal));

        // 19. 匿名ELF内存（riru/zygisk隐藏特征）
        int anonElfCount = 0;
        try { anonElfCount = nativeCheckAnonElfMaps(); } catch (Exception e) {}
        // Any count above zero is CRITICAL, and the count is embedded in the message. For example,
        // 2 produces "发现 2 个隐藏的ELF库（riru/zygisk隐藏）".
        DetectionStatus anonSt = anonElfCount > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String anonVal = anonElfCount > 0 ? "发现 " + anonElfCount + " 个隐藏的ELF库（riru/zygisk隐藏）" : "未发现匿名ELF";
        items.add(new DetectionItem(
                "匿名ELF内存",
                "扫描匿名可执行内存中的ELF magic（对抗riru map_hide）",
                anonSt, anonVal));

        // 20. Frida D-Bus 协议检测
        String fridaAll = "";
        try { fridaAll = nativeCheckFridaAllPorts(); } catch (Exception e) {}
        DetectionStatus dbusSt = fridaAll.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String dbusVal = fridaAll.length() > 0 ? StringsKt.trim(fridaAll).toString() : "未检测到Frida D-Bus";
        items.add(new DetectionItem(
                "Frida D-Bus协议",
                "多端口发送D-Bus AUTH消息检测Frida服务",
                dbusSt, dbusVal));

        // 21. service list 异常系统服务
        String suspicious = "";
        try { suspicious = nativeCheckServiceList(); } catch (Exception e) {}
        // Only a case-sensitive "FRIDA" marks this item CRITICAL. Any other non-empty list,
        // including a lower-case "frida", is still shown as the value but keeps SAFE status.
        DetectionStatus svcSt = StringsKt.contains(suspicious, "FRIDA", false) ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String svcVal = suspicious.length() > 0 ? suspicious : "服务列表正常";
        items.add(new DetectionItem(
                "系统服务列表",
                "通过service list检测异常服务",
                svcSt, svcVal));

        // 22. 内核信息（uname）
        String kernelInfo = "";
        try { kernelInfo = nativeGetKernelInfo(); } catch (Exception e) {}
        // Informational only: the status is fixed at SAFE whatever the native text says, and an
        // empty string is displayed as a failure message.
        DetectionStatus kernelSt = DetectionStatus.SAFE;
        String kernelVal = kernelInfo.length() == 0 ? "获取失败" : kernelInfo;
        items.add(new DetectionItem(
                "内核信息(uname)",
                "Native层直接uname()获取内核信息（防hook）",
                kernelSt, kernelVal));

        // 23. 磁盘大小指纹
        long diskSize = -1;
        try { diskSize = nativeGetDiskSize(); } catch (Exception e) {}
        DetectionStatus diskSt = DetectionStatus.SAFE;
        // Converts bytes to whole gibibytes by integer division; 1024*1024*1024 is 1073741824,
        // which fits in an int before promotion to long. Example: 137438953472 bytes gives 128 and
        // "磁盘: 128GB". Anything under one GiB gives 0 and is displayed as a failure, as is the -1
        // default. The status stays SAFE in every case.
        long diskGb = diskSize > 0 ? diskSize / (1024 * 1024 * 1024) : -1;
        String diskVal = diskGb > 0 ? "磁盘: " + diskGb + "GB" : "获取失败";
        items.add(new DetectionItem(
                "磁盘大小指纹",
                "Native层statfs64获取磁盘大小（设备唯一标识）",
                diskSt, diskVal));

        // 24. JIT-Cache 异常映射（Zygisk 注入特征）
        String jitAbnormal = "";
        try { jitAbnormal = nativeCheckJitCache(); } catch (Exception e) {}
        // Unlike the service list, any non-empty JIT answer is CRITICAL; the raw text is shown
        // untrimmed after a fixed prefix.
        DetectionStatus jitSt = jitAbnormal.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String jitVal = jitAbnormal.length() > 0 ? "发现异常JIT缓存:\n" + jitAbnormal : "JIT-Cache正常";
        items.add(new DetectionItem(
                "JIT-Cache异常",
                "检测jit-zygote-cache异常内存映射（Zygisk注入特征）",
                jitSt, jitVal));

        // 25. OverlayFS 检测（Magisk 模块挂载特征）
        boolean overlayMounted = false;
        try { overlayMounted = nativeCheckOverlayFS(); } catch (Exception e) {}
        DetectionStatus ovfsSt = overlayMounted ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String ovfsVal = overlayMounted ? "检测到OverlayFS覆盖系统分区！" : "未检测到OverlayFS";
        items.add(new DetectionItem(
                "OverlayFS检测",
                "检测/system等分区是否被OverlayFS覆盖（Magisk模块特征）",
                ovfsSt, ovfsVal));

        // 26. 云手机/Automation工具检测
        String cloudResult = "";
        try { cloudResult = nativeCheckCloudPhone(); } catch (Exception e) {}
        // 统计非空白行数
        List<String> cloudLines = StringsKt.lines(cloudResult);
        // Counts lines that contain anything besides whitespace, so blank lines from trailing
        // newlines do not inflate the total. throwCountOverflow fires only if the int counter
        // wraps negative.
        int cloudFoundCount = 0;
        if (!cloudLines.isEmpty()) {
            Iterator<String> iterator = cloudLines.iterator();
            while (iterator.hasNext()) {
                String element = iterator.next();
                if (!StringsKt.isBlank(element)) {
                    cloudFoundCount = cloudFoundCount + 1;
                    if (cloudFoundCount < 0) {
                        CollectionsKt.throwCountOverflow();
                    }
                }
            }
        }
        DetectionStatus cSt;
        // More than two non-blank lines is CRITICAL; one or two, or any other non-empty text, is
        // WARNING; empty is SAFE. Example: "scrcpy\nminicap\nshizuku\n" has three non-blank lines
        // and is CRITICAL, while "scrcpy\n" is WARNING. The else branch applies the same non-empty
        // rule without using the count.
        if (!cloudLines.isEmpty()) {
            cSt = cloudFoundCount > 2 ? DetectionStatus.CRITICAL
                    : cloudResult.length() > 0 ? DetectionStatus.WARNING : DetectionStatus.SAFE;
        } else {
            cSt = cloudResult.length() > 0 ? DetectionStatus.WARNING : DetectionStatus.SAFE;
        }
        String cVal = cloudResult.length() > 0 ? StringsKt.trim(cloudResult).toString() : "未检测到云手机/自动化工具";
        items.add(new DetectionItem(
                "云手机/自动化工具",
                "检测scrcpy/minicap/minitouch/按键精灵/shizuku等",
                cSt, cVal));

        // 27. 挂载点一致性（mountinfo vs statfs）
        String mountConsistency = "";
        try { mountConsistency = nativeCheckMountConsistency(); } catch (Exception e) {}
        // Priority matters: "MISMATCH" or "tmpfs" anywhere gives CRITICAL even if "INFO_overlayfs"
        // is also present; otherwise "INFO_overlayfs" gives SAFE; any other non-empty text gives
        // WARNING. Example: "INFO_overlayfs /product" is SAFE, while "INFO_overlayfs\ntmpfs
        // /system" is CRITICAL.
        DetectionStatus mcSt = StringsKt.contains(mountConsistency, "MISMATCH", false) || StringsKt.contains(mountConsistency, "tmpfs", false) ? DetectionStatus.CRITICAL
                : StringsKt.contains(mountConsistency, "INFO_overlayfs", false) && !StringsKt.contains(mountConsistency, "MISMATCH", false) && !StringsKt.contains(mountConsistency, "tmpfs", false) ? DetectionStatus.SAFE
                : mountConsistency.length() > 0 ? DetectionStatus.WARNING : DetectionStatus.SAFE;
        // Mirrors the status chain so the displayed text follows the same case. The critical and
        // warning cases show the trimmed raw text, and the overlayfs-only case replaces it with a
        // fixed explanatory phrase.
        String mcVal = (StringsKt.contains(mountConsistency, "MISMATCH", false) || StringsKt.contains(mountConsistency, "tmpfs", false))
                ? StringsKt.trim(mountConsistency).toString()
                : StringsKt.contains(mountConsistency, "INFO_overlayfs", false) && !StringsKt.contains(mountConsistency, "MISMATCH", false) && !StringsKt.contains(mountConsistency, "tmpfs", false)
                    ? "overlayfs（动态分区正常现象）"
                    : (mountConsistency.length() > 0 ? StringsKt.trim(mountConsistency).toString() : "挂载点一致性正常");
        items.add(new DetectionItem(
                "挂载点一致性",
                "对比mountinfo与statfs文件系统类型是否一致",
                mcSt, mcVal));

        // 28. 隐藏模块检测（Shamiko/Hide_My_Applist/LSPosed）
        String hideModules = "";
        try { hideModules = nativeCheckHideModules(); } catch (Exception e) {}
        DetectionStatus hmSt;
        // Order is essential: the two specific tags must be tested before the generic "[" test,
        // because "[Shamiko]" also contains "[" and would otherwise drop to DANGER. Any other
        // bracketed tag is DANGER, text with "Modules" but no bracket is WARNING, and all
        // remaining text, even if non-empty, is SAFE.
        if (StringsKt.contains(hideModules, "[Shamiko]", false) || StringsKt.contains(hideModules, "[Tricky-Store]", false)) {
            hmSt = DetectionStatus.CRITICAL;
        } else if (StringsKt.contains(hideModules, "[", false)) {
            hmSt = DetectionStatus.DANGER;
        } else if (StringsKt.contains(hideModules, "Modules", false)) {
            hmSt = DetectionStatus.WARNING;
        } else {
            hmSt = DetectionStatus.SAFE;
        }
        String hmVal = hideModules.length() > 0 ? StringsKt.trim(hideModules).toString() : "未发现隐藏模块";
        items.add(new DetectionItem(
                "隐藏模块检测",
                "检测Shamiko/Zygisk-Next/Tricky-Store/PlayIntegrityFix/HideMyApplist/LSPosed/cherish_peekaboo等",
                hmSt, hmVal));

        // 29. 属性篡改检测（resetprop）
        String propTamper = "";
        try { propTamper = nativeCheckPropTampering(); } catch (Exception e) {}
        // Three tiers by marker: "篡改" is CRITICAL; otherwise "Bootloader" or "Magisk" is DANGER;
        // otherwise any non-empty text is WARNING. A string that contains both "篡改" and "Magisk"
        // is CRITICAL because the first test wins.
        DetectionStatus ptSt = StringsKt.contains(propTamper, "篡改", false) ? DetectionStatus.CRITICAL
                : StringsKt.contains(propTamper, "Bootloader", false) || StringsKt.contains(propTamper, "Magisk", false) ? DetectionStatus.DANGER
                : propTamper.length() > 0 ? DetectionStatus.WARNING : DetectionStatus.SAFE;
        String ptVal = propTamper.length() > 0 ? StringsKt.trim(propTamper).toString() : "属性未被篡改";
        items.add(new DetectionItem(
                "属性篡改检测",
                "检测resetprop篡改BL锁/vbmeta/调试属性（对比cmdline）",
                ptSt, ptVal));

        // 30. Magisk 随机包名检测
        String magiskPkg = "";
        try { magiskPkg = nativeCheckMagiskPackage(); } catch (Exception e) {}
        // The "随机包名" marker gives CRITICAL, and any other non-empty answer gives DANGER, so a
        // report from this check is never below DANGER.
        DetectionStatus mpSt = StringsKt.contains(magiskPkg, "随机包名", false) ? DetectionStatus.CRITICAL
                : magiskPkg.length() > 0 ? DetectionStatus.DANGER : DetectionStatus.SAFE;
        String mpVal = magiskPkg.length() > 0 ? StringsKt.trim(magiskPkg).toString() : "未发现Magisk隐藏包";
        items.add(new DetectionItem(
                "Magisk随机包名",
                "扫描Magisk数据库文件检测隐藏的Magisk管理器",
                mpSt, mpVal));

        // 31. SVC 直达内核检测（绕过 PLT/GOT Hook）
        String svcResult = "";
        try { svcResult = nativeCheckSvcSyscall(); } catch (Exception e) {}
        // The SVC, inline hook, FD and all-thread tracer checks share one rule: any non-empty
        // answer is CRITICAL and is shown trimmed, and only an empty string is SAFE.
        DetectionStatus svcScSt = svcResult.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String svcScVal = svcResult.length() > 0 ? StringsKt.trim(svcResult).toString() : "SVC直达检测未发现异常";
        items.add(new DetectionItem(
                "SVC直达内核检测",
                "绕过PLT/GOT/inline hook，直接SVC陷入内核检测文件",
                svcScSt, svcScVal));

        // 32. Inline Hook 深度检测（内存指令比对）
        String hookResult = "";
        try { hookResult = nativeCheckInlineHook(); } catch (Exception e) {}
        DetectionStatus hookSt = hookResult.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String hookVal = hookResult.length() > 0 ? StringsKt.trim(hookResult).toString() : "未发现Inline Hook";
        items.add(new DetectionItem(
                "Inline Hook检测",
                "检查libc关键函数(open/read/stat等)头部指令是否被篡改",
                hookSt, hookVal));

        // 33. Seccomp 沙箱状态检测
        int seccompMode = -1;
        try { seccompMode = nativeCheckSeccompStatus(); } catch (Exception e) {}
        // Code 0 is SAFE, code 2 is WARNING, and every other value, including the -1 default used
        // when the call throws, is UNKNOWN.
        DetectionStatus seccompSt = seccompMode == 0 ? DetectionStatus.SAFE
                : seccompMode == 2 ? DetectionStatus.WARNING
                : DetectionStatus.UNKNOWN;
        // The display text is chosen separately from the status. The -1 default and any code
        // outside 0 to 2 share the "cannot read" message.
        String seccompVal = seccompMode == 0 ? "Seccomp: 未启用（正常）"
                : seccompMode == 1 ? "Seccomp: strict模式"
                : seccompMode == 2 ? "Seccomp: filter模式（可能被沙箱监控）"
                : "无法读取Seccomp状态";
        items.add(new DetectionItem(
                "Seccomp沙箱状态",
                "检测进程是否被seccomp-bpf过滤器监控",
                seccompSt, seccompVal));

        // 34. FD 可疑文件检测
        String fdResult = "";
        try { fdResult = nativeCheckSuspiciousFd(); } catch (Exception e) {}
        DetectionStatus fdSt = fdResult.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String fdVal = fdResult.length() > 0 ? StringsKt.trim(fdResult).toString() : "未发现可疑文件描述符";
        items.add(new DetectionItem(
                "FD文件描述符扫描",
                "遍历/proc/self/fd检测magisk/frida/xposed等可疑句柄",
                fdSt, fdVal));

        // 35. 内存映射扩展异常 (RWX/HOOKED/DEL)
        String mapsAnomaly = "";
        try { mapsAnomaly = nativeCheckMapsAnomaly(); } catch (Exception e) {}
        // Checked in order: "RWX" or "HOOKED" gives CRITICAL, then "DEL" or "MEMFD" gives DANGER,
        // then "匿名" gives WARNING. Non-empty text with none of these markers stays SAFE while
        // still being displayed.
        DetectionStatus maSt = StringsKt.contains(mapsAnomaly, "RWX", false) || StringsKt.contains(mapsAnomaly, "HOOKED", false) ? DetectionStatus.CRITICAL
                : StringsKt.contains(mapsAnomaly, "DEL", false) || StringsKt.contains(mapsAnomaly, "MEMFD", false) ? DetectionStatus.DANGER
                : StringsKt.contains(mapsAnomaly, "匿名", false) ? DetectionStatus.WARNING
                : DetectionStatus.SAFE;
        String maVal = mapsAnomaly.length() > 0 ? StringsKt.trim(mapsAnomaly).toString() : "内存映射正常";
        items.add(new DetectionItem(
                "内存映射异常扫描",
                "检测RWX段/匿名可执行段/已删除映射/可疑memfd",
                maSt, maVal));

        // 36. 环境变量注入检测
        String envVars = "";
        try { envVars = nativeCheckEnvVars(); } catch (Exception e) {}
        // "LD_PRELOAD" anywhere gives CRITICAL; any other non-empty answer, for example one that
        // names only CLASSPATH, gives DANGER.
        DetectionStatus envSt = StringsKt.contains(envVars, "LD_PRELOAD", false) ? DetectionStatus.CRITICAL
                : envVars.length() > 0 ? DetectionStatus.DANGER : DetectionStatus.SAFE;
        String envVal = envVars.length() > 0 ? StringsKt.trim(envVars).toString() : "环境变量正常";
        items.add(new DetectionItem(
                "环境变量注入检测",
                "检测LD_PRELOAD/CLASSPATH/RIRU_MODULE_PATH等",
                envSt, envVal));

        // 37. 全线程调试器检测
        String threadTracer = "";
        try { threadTracer = nativeCheckAllThreadsTracer(); } catch (Exception e) {}
        DetectionStatus thrSt = threadTracer.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String thrVal = threadTracer.length() > 0 ? StringsKt.trim(threadTracer).toString() : "所有线程未被调试";
        items.add(new DetectionItem(
                "全线程调试器检测",
                "遍历所有线程检查TracerPid（检测隐蔽调试器attach）",
                thrSt, thrVal));

        // 38. Linker 命名空间检测
        String linkerResult = "";
        try { linkerResult = nativeCheckLinkerConfig(); } catch (Exception e) {}
        // The "异常SO" marker gives CRITICAL, and any other non-empty answer gives DANGER.
        DetectionStatus linkerSt = StringsKt.contains(linkerResult, "异常SO", false) ? DetectionStatus.CRITICAL
                : linkerResult.length() > 0 ? DetectionStatus.DANGER : DetectionStatus.SAFE;
        String linkerVal = linkerResult.length() > 0 ? StringsKt.trim(linkerResult).toString() : "Linker命名空间正常";
        items.add(new DetectionItem(
                "Linker命名空间检测",
                "检测ld.config.txt和maps中的异常SO加载路径",
                linkerSt, linkerVal));

        // 39. Syscall 直通扫描
        String syscallRes = "";
        try { syscallRes = nativeSyscallScan(); } catch (Exception e) {}
        // The markers are computed once and then ranked. The hook-proof marker or any of the three
        // root tags gives CRITICAL, "[Module]" gives DANGER, "[/data/adb]" alone gives WARNING,
        // and any other text, including non-empty text without a known tag, gives SAFE. Example:
        // "[/data/adb] x\n[Module] y" is DANGER.
        boolean doHookProof = StringsKt.contains(syscallRes, "HOOK铁证", false);
        boolean anyMagisk = StringsKt.contains(syscallRes, "[Magisk]", false)
                 || StringsKt.contains(syscallRes, "[KSU]", false)
                 || StringsKt.contains(syscallRes, "[APatch]", false);
        boolean inModuleDir = StringsKt.contains(syscallRes, "[Module]", false);
        boolean inDataAdb = StringsKt.contains(syscallRes, "[/data/adb]", false);
        DetectionStatus syscallSt = doHookProof ? DetectionStatus.CRITICAL : anyMagisk ? DetectionStatus.CRITICAL
            : inModuleDir ? DetectionStatus.DANGER : inDataAdb ? DetectionStatus.WARNING : DetectionStatus.SAFE;
        String syscallDisplay = syscallRes.length() > 0 ? StringsKt.trim(syscallRes).toString() : "Syscall直通扫描未发现异常";
        items.add(new DetectionItem(
            "Syscall直通扫描",
            "绕过libc PLT hook，直接通过内核syscall检测Magisk/KSU/APatch文件（Shamiko无法拦截）",
            syscallSt, syscallDisplay));

        // 40. KernelSU 内核级检测（prctl 0xDEADBEEF）
        int ksuVersion = 0;
        try { ksuVersion = nativeDetectKSU(); } catch (Exception e) {}
        // A positive value is CRITICAL and is embedded as the version number; exactly -1 is
        // DANGER; 0, which is also the default when the call throws, and any other negative value
        // are SAFE.
        DetectionStatus ksuSt = ksuVersion > 0 ? DetectionStatus.CRITICAL
                : ksuVersion == -1 ? DetectionStatus.DANGER : DetectionStatus.SAFE;
        String ksuVal = ksuVersion > 0 ? "检测到KernelSU! 版本号: " + ksuVersion
                : ksuVersion == -1 ? "内核响应异常，疑似KSU但拒绝版本查询" : "未检测到KernelSU内核模块";
        items.add(new DetectionItem(
                "KernelSU内核检测",
                "通过prctl(0xDEADBEEF)直接查询内核中的KSU模块（无法被用户态工具隐藏）",
                ksuSt, ksuVal));

        // 41. Unix Socket 守护进程扫描
        String unixResult = "";
        try { unixResult = nativeCheckUnixSockets(); } catch (Exception e) {}
        // Any non-empty answer is CRITICAL and is shown trimmed after a fixed prefix naming root
        // daemon sockets.
        DetectionStatus unixSt = unixResult.length() > 0 ? DetectionStatus.CRITICAL : DetectionStatus.SAFE;
        String unixVal = unixResult.length() > 0 ? "发现root守护进程Socket:\n" + StringsKt.trim(unixResult).toString() : "未发现可疑Unix Socket";
        items.add(new DetectionItem(
                "Unix Socket守护进程扫描",
                "通过/proc/net/unix检测magiskd/ksud/apd等root守护进程的通信Socket",
                unixSt, unixVal));

        // 42. 内核/进程深度扫描
        String advScan = "";
        try { advScan = nativeAdvancedScan(); } catch (Exception e) {}

        // The tags are grouped into flags only to rank them below; each test is a case-sensitive
        // substring match, so the brackets must appear exactly as written.
        boolean hasKernAnomaly = StringsKt.contains(advScan, "[KERN]", false)
                                 || StringsKt.contains(advScan, "[KSYM]", false)
                                 || StringsKt.contains(advScan, "[KMOD]", false);
        boolean hasCapAnomaly = StringsKt.contains(advScan, "[CAP]", false)
                                || StringsKt.contains(advScan, "[GRP]", false);
        boolean hasNsAnomaly  = StringsKt.contains(advScan, "[NS]", false);
        boolean hasCtxAnomaly = StringsKt.contains(advScan, "[CTX]", false)
                                || StringsKt.contains(advScan, "[SEL]", false);
        boolean hasKsuAdvanced = StringsKt.contains(advScan, "[KSU]", false);

        DetectionStatus advSt;
        // The first two branches both give CRITICAL, so any kernel, symbol, module, KSU,
        // capability, group, context or SELinux tag is critical. "[NS]" alone gives DANGER, and
        // untagged non-empty text gives WARNING. Example: "[NS] x" is DANGER, while "[NS] x\n[CAP]
        // y" is CRITICAL.
        if (hasKernAnomaly || hasKsuAdvanced) {
            advSt = DetectionStatus.CRITICAL;
        } else if (hasCapAnomaly || hasCtxAnomaly) {
            advSt = DetectionStatus.CRITICAL;
        } else if (hasNsAnomaly) {
            advSt = DetectionStatus.DANGER;
        } else if (advScan.length() > 0) {
            advSt = DetectionStatus.WARNING;
        } else {
            advSt = DetectionStatus.SAFE;
        }

        String advVal = advScan.length() > 0 ? StringsKt.trim(advScan).toString() : "内核/进程状态正常";
        items.add(new DetectionItem(
                "内核/进程深度扫描",
                "扫描内核符号(kallsyms)/进程Capabilities/Mount Namespace/SELinux上下文/sysfs接口",
                advSt, advVal));

        // 计算总体风险等级
        Integer maxVal = null;
        // Takes the highest DetectionStatus ordinal over all items. The labelled loop is just a
        // linear max scan: continue scan only restarts the inner while, which resumes from the
        // same iterator position. This relies on DetectionStatus being declared in rising
        // severity, so reordering that enum changes every category risk.
        Iterator<DetectionItem> itemIterator = items.iterator();
        // Every step above adds its item unconditionally, so the list always holds 42 entries here
        // and this branch always runs.
        if (itemIterator.hasNext()) {
            Integer accumulator = itemIterator.next().getStatus().ordinal();
            scan: while (true) {
                while (itemIterator.hasNext()) {
                    Integer next = itemIterator.next().getStatus().ordinal();
                    if (accumulator.compareTo(next) < 0) {
                        accumulator = next;
                        continue scan;
                    }
                }
                break scan;
            }
            maxVal = accumulator;
        }
        // maxVal stays null only if the list were empty; it then becomes 0, the first ordinal.
        maxVal = maxVal != null ? maxVal : 0;
        int maxOrdinal = maxVal.intValue();
        RiskLevel nativeRisk;
        // Compares ordinals against thresholds. A status at or above CRITICAL maps to
        // RiskLevel.CRITICAL, at or above DANGER to HIGH, at or above WARNING to MEDIUM, and
        // anything lower to RiskLevel.SAFE. Example: 41 SAFE items and one WARNING give MEDIUM.
        // Where UNKNOWN falls depends on its position in the enum.
        if (maxOrdinal >= DetectionStatus.CRITICAL.ordinal()) {
            nativeRisk = RiskLevel.CRITICAL;
        } else if (maxOrdinal >= DetectionStatus.DANGER.ordinal()) {
            nativeRisk = RiskLevel.HIGH;
        } else if (maxOrdinal >= DetectionStatus.WARNING.ordinal()) {
            nativeRisk = RiskLevel.MEDIUM;
        } else {
            nativeRisk = RiskLevel.SAFE;
        }

        // Uses the same name and icon as the early return, so consumers see one category whether
        // or not the library loaded.
        return new CategoryResult(getCategoryName(), getCategoryIcon(), items, nativeRisk);
    }

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public String getCategoryIcon() {
        return categoryIcon;
    }
}

/*
 * Flags sandbox and app-cloning environments by running five independent checks in a fixed order.
 * Each check appends at most one DetectionItem to a shared list: cgroup keywords, process-name
 * keywords from three sources, a few environment variables, library names in the memory-map text
 * taken from ScanContext, and a redirected data directory. Every check catches its own Throwable,
 * so one failing probe does not stop the ones after it. When nothing is found the list stays
 * empty, with no PASS item.
 */
package com.torsatec.detectors.environment

import android.app.ActivityManager
import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileRead
import java.io.File

/**
 * 沙箱环境检测器
 * 通过cgroup、进程名、环境变量、maps中的库和数据目录路径检测沙箱环境
 */
class SandboxDetector : IDetector {
    
    override val id = "sandbox"
    override val name = "沙箱环境检测"
    override val category = DetectorCategory.ENVIRONMENT
    override val priority = 88 // 高优先级
    
    // 沙箱进程名/App名关键词
    private val sandboxProcessKeywords = listOf(
        "virtualapp", "lody", "parallel", "dualaid", "cloneapp", 
        "vmos", "multi", "sandbox"
    )
    
    // 沙箱加载的库
    private val sandboxLibs = listOf(
        "libva-native.so",
        "libdvm.so",
        "libvirtual",
        "libsandhook",          // SandHook框架
        "libxposed",            // Xposed框架
        "libart_hook"           // ART Hook
    )
    
    // 容器化特征
    private val cgroupKeywords = listOf("virtual", "sandbox", "lxc", "docker", "container")

    /**
     * Without a caller-supplied context, this builds one through ScanContext.createSafe and runs
     * the full scan, so the maps check sees only whatever maps text that object holds.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    /**
     * Because each helper adds at most one item to this list, a result holds between zero and five
     * items.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            
            // 1. 检测cgroup容器化特征
            detectCgroup(items)
            
            // 2. 检测进程名
            detectProcessName(context, items)
            
            // 3. 检测沙箱环境变量
            detectEnvironmentVariables(items)
            
            // 4. 检测maps中的沙箱库
            detectMapsLibs(scanContext.maps, items)
            
            // 5. 检测数据目录路径重定向
            detectPathRedirect(context, items)
            
            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Any Throwable escaping the sequence yields an empty Success rather than an error
            // result, and items gathered before the throw are dropped.
            DetectorResult.Success(emptyList())
        }
    }
    
    /**
     * 检测cgroup中的容器化特征
     */
    private fun detectCgroup(items: MutableList<DetectionItem>) {
        try {
            // A null read is treated like an empty file, and empty content ends the check without
            // adding anything.
            val content = safeFileRead("/proc/self/cgroup") ?: ""
            if (content.isEmpty()) return
            
            // This is plain case-sensitive substring matching, and several keywords can match the
            // same text; for example, a line containing "docker" and "container" lists both in the
            // one item.
            val found = cgroupKeywords.filter { keyword ->
                content.contains(keyword)
            }
            
            if (found.isNotEmpty()) {
                items.add(DetectionItem(
                    name = "沙箱cgroup检测",
                    status = DetectionStatus.FAIL,
                    description = "/proc/self/cgroup中发现沙箱关键词: ${found.joinToString(", ")}",
                    severity = Severity.CRITICAL
                ))
            }
        } catch (_: Throwable) {
            // 检测失败静默跳过
        }
    }
    
    /**
     * 检测进程名是否包含沙箱标识
     */
    private fun detectProcessName(context: Context, items: MutableList<DetectionItem>) {
        try {
            val detectedNames = mutableListOf<String>()
            
            // 1. /proc/self/cmdline 中的进程名
            val cmdline = safeFileRead("/proc/self/cmdline")
                ?.replace("\u0000", "")  // cmdline用\0分隔
                ?.trim() ?: ""
            
            for (keyword in sandboxProcessKeywords) {
                if (cmdline.contains(keyword)) {
                    detectedNames.add("cmdline=$cmdline")
                    break
                }
            }
            
            // 2. /proc/self/comm 中的进程短名
            val comm = safeFileRead("/proc/self/comm")?.trim() ?: ""
            for (keyword in sandboxProcessKeywords) {
                if (comm.contains(keyword)) {
                    detectedNames.add("comm=$comm")
                    break
                }
            }
            
            // 3. 标准API获取进程名
            try {
                // The safe cast leaves am null if the service is not an ActivityManager. A missing
                // entry for this pid gives an empty name, which contains none of the keywords.
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val processInfo = am?.runningAppProcesses?.firstOrNull { 
                    it.pid == android.os.Process.myPid() 
                }
                val apiProcessName = processInfo?.processName ?: ""
                
                if (sandboxProcessKeywords.any { apiProcessName.contains(it) }) {
                    detectedNames.add("processName=$apiProcessName")
                }
            } catch (_: Throwable) {
                // API检测失败
            }
            
            // Up to three entries, one per source, are joined into a single HIGH item.
            if (detectedNames.isNotEmpty()) {
                items.add(DetectionItem(
                    name = "沙箱进程名检测",
                    status = DetectionStatus.FAIL,
                    description = "进程名包含沙箱特征: ${detectedNames.joinToString("; ")}",
                    severity = Severity.HIGH
                ))
            }
            
        } catch (_: Throwable) {
            // 检测失败静默跳过
        }
    }
    
    /**
     * 检测沙箱环境变量
     */
    private fun detectEnvironmentVariables(items: MutableList<DetectionItem>) {
        try {
            val detected = mutableListOf<String>()
            // Only these three names are read. A variable counts when its value is non-empty, and
            // a getenv failure is treated as unset.
            val env = listOf("VIRTUAL_ENV", "SANDBOX", "CONTAINER")
            
            for (variable in env) {
                val value = try {
                    System.getenv(variable)
                } catch (_: Throwable) {
                    null
                }
                if (!value.isNullOrEmpty()) {
                    detected.add("$variable=$value")
                }
            }
            
            if (detected.isNotEmpty()) {
                items.add(DetectionItem(
                    name = "沙箱环境变量检测",
                    status = DetectionStatus.FAIL,
                    description = "发现沙箱相关环境变量: ${detected.joinToString("; ")}",
                    severity = Severity.HIGH
                ))
            }
        } catch (_: Throwable) {
            // 检测失败静默跳过
        }
    }
    
    /**
     * 检测maps中的沙箱特征库
     */
    private fun detectMapsLibs(mapsContent: String, items: MutableList<DetectionItem>) {
        try {
            // Unlike the cgroup check, this one does not read the file itself but takes the maps
            // text from the scan context, and empty text skips the check.
            if (mapsContent.isEmpty()) return
            
            // Matching is by substring, so entries such as libvirtual or libxposed also catch any
            // longer library name that contains them.
            val found = sandboxLibs.filter { lib ->
                mapsContent.contains(lib)
            }
            
            if (found.isNotEmpty()) {
                items.add(DetectionItem(
                    name = "沙箱native库检测",
                    status = DetectionStatus.FAIL,
                    description = "/proc/self/maps中发现沙箱相关库: ${found.joinToString(", ")}",
                    severity = Severity.CRITICAL
                ))
            }
        } catch (_: Throwable) {
            // 检测失败静默跳过
        }
    }
    
    /**
     * 检测数据目录路径重定向
     * 对比/data/data/<包名>的canonicalPath和absolutePath
     */
    private fun detectPathRedirect(context: Context, items: MutableList<DetectionItem>) {
        try {
            val pkgName = context.packageName
            // The fixed /data/data path is built from the package name, and the check stops if
            // that directory does not exist.
            val standardPath = "/data/data/$pkgName"
            val dataDir = File(standardPath)
            
            if (!dataDir.exists()) return
            
            var canonicalPath = ""
            
            // If resolving fails, canonicalPath stays empty, which skips the comparison below.
            try {
                // 1. getCanonicalPath 对比
                canonicalPath = dataDir.canonicalPath
            } catch (_: Throwable) {
                // canonicalPath检测异常
            }
            
            val absolutePath = dataDir.absolutePath
            
            // canonicalPath和absolutePath不一致，可能被重定向
            if (canonicalPath.isNotEmpty() && canonicalPath != absolutePath) {
                // 检查是否是合法的多用户路径（/data/user/<用户id>/<包名>）
                val isLegitimateSymlink =
                    canonicalPath.matches(Regex("/data/user/\\d+/${Regex.escape(pkgName)}"))
                // Accepted targets are /data/user/0/<pkg> and any /data/user/<digits>/<pkg>; the
                // package name is escaped so its dots match literally. For example,
                // /data/user/10/com.x.app passes, while a target of /data/virtual/com.x.app adds a
                // WARNING item.
                if (canonicalPath != "/data/user/0/$pkgName" && !isLegitimateSymlink) {
                    items.add(DetectionItem(
                        name = "沙箱路径重定向检测",
                        status = DetectionStatus.WARNING,
                        description = "数据目录路径被重定向: absolutePath=$absolutePath, canonicalPath=$canonicalPath",
                        severity = Severity.HIGH
                    ))
                }
            }
        } catch (_: Throwable) {
            // 检测失败静默跳过
        }
    }
}

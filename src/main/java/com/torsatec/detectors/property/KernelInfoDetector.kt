/*
 * Builds kernel-related findings from several independent checks over the scan context's
 * /proc/version and /proc/modules text, /proc/config.gz, uname output and kernel version
 * properties. Each check after the config read sits in its own try block, so one failing check
 * drops only its own items while the others still run. The non-empty procVersion computed first is
 * reused by the suffix check and the shell comparison. All findings accumulate into one list
 * returned as Success.
 */
package com.torsatec.detectors.property

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileRead
import com.torsatec.util.safeGetProp
import com.torsatec.util.safeShellExec

/**
 * 内核信息检测器
 * 检测/proc/version
 */
class KernelInfoDetector : IDetector {

    override val id = "prop_kernel_info"
    override val name = "内核信息检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 36

    /**
     * Without a caller-supplied scan context, the /proc data comes from ScanContext.createSafe.
     */
    override suspend fun detect(context: Context): DetectorResult = detect(context, ScanContext.createSafe())

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // An empty string becomes null here, which later disables the shell comparison; only a
            // non-empty version produces the informational PASS item.
            val procVersion = scanContext.procVersion.takeIf { it.isNotEmpty() }
            if (procVersion != null) {
                items.add(DetectionItem("内核版本", DetectionStatus.PASS, "内核版本已记录", Severity.LOW))
            }

            // 2. /proc/modules - 异常模块检测
            val procModules = scanContext.procModules
            val suspiciousModules = listOf("kernelsu", "ksud", "apatch", "susfs")
            // Only the first space-separated token of each line, the module name, is tested by
            // substring. For example, "ksud_hook 16384 0" yields "ksud_hook". An empty modules
            // string gives one blank line and no match.
            val detectedModules = procModules.lines().mapNotNull { line ->
                val name = line.split(" ").firstOrNull() ?: return@mapNotNull null
                if (suspiciousModules.any { name.contains(it) }) name else null
            }
            if (detectedModules.isNotEmpty()) {
                items.add(DetectionItem(
                    "异常内核模块",
                    DetectionStatus.FAIL,
                    "检测到异常模块: ${detectedModules.joinToString(", ")}",
                    Severity.CRITICAL
                ))
            }

            // 3. /proc/config.gz - SUSFS配置
            val configGz = safeFileRead("/proc/config.gz")
            // The item appears only when the text returned by safeFileRead contains the literal
            // CONFIG_KSU_SUSFS; a null read adds nothing.
            if (configGz?.contains("CONFIG_KSU_SUSFS") == true) {
                items.add(DetectionItem(
                    "SUSFS配置",
                    DetectionStatus.FAIL,
                    "检测到CONFIG_KSU_SUSFS配置",
                    Severity.CRITICAL
                ))
            }

            // 4. 高风险内核关键词检测
            try {
                val procVersionTrim = scanContext.procVersion.trim()
                val unameOutput = safeShellExec("uname -r")
                val kernelRelease = unameOutput?.trim() ?: ""
                val roKernel = safeGetProp("ro.kernel.version")
                val bootKernel = safeGetProp("ro.boot.kernel.version")
                val vendorKernel = safeGetProp("vendor.boot.kernel.version")
                // filterNotNull drops missing properties, and a null uname result was already
                // replaced by an empty string, so empty entries can remain but never match.
                val allKernelSources = listOf(procVersionTrim, kernelRelease, roKernel, bootKernel, vendorKernel)
                    .filterNotNull()
                val highRiskKeywords = listOf("kernelsu", "ksu", "magisk", "apatch", "susfs", "zygisk")
                // Each keyword found adds its own CRITICAL item, and the message counts matching
                // sources, so one string containing two keywords yields two items. Matching is
                // case-sensitive.
                for (keyword in highRiskKeywords) {
                    val found = allKernelSources.filter { it.contains(keyword) }
                    if (found.isNotEmpty()) {
                        items.add(DetectionItem(
                            "内核高风险关键词[$keyword]",
                            DetectionStatus.FAIL,
                            "在${found.size}个数据源中发现",
                            Severity.CRITICAL
                        ))
                    }
                }
            } catch (e: Throwable) { /* 忽略关键词检测失败 */ }

            // 5. 可疑后缀检测 + 内核格式校验
            try {
                val versionToCheck = procVersion ?: scanContext.procVersion
                // 可疑后缀：/proc/version 整行以编译日期结尾，只看 "Linux version" 后的版本号
                val release = versionToCheck.substringAfter("Linux version ").substringBefore(" ")
                val suspiciousSuffixes = listOf(
                    "-dirty", "-Dirty", "-perf", "-custom", "-geforce",
                    "-gperf", "-rooted", "-modded"
                )
                for (suffix in suspiciousSuffixes) {
                    if (release.endsWith(suffix)) {
                        items.add(DetectionItem(
                            "内核可疑后缀[$suffix]",
                            DetectionStatus.WARNING,
                            "内核字符串含可疑后缀: $suffix",
                            Severity.MEDIUM
                        ))
                    }
                }
                // 内核版本格式校验（标准Linux内核格式如 6.1.23-android14-11-g555dfa62e123）
                val standardKernelPattern = Regex("""\d+\.\d+\.\d+(-android\d+)?(-\d+)?(-g)?[a-z0-9]+""")
                // The pattern is searched anywhere in the whole /proc/version text, not just the
                // release token, and an empty string skips the check.
                if (versionToCheck.isNotEmpty() && !standardKernelPattern.containsMatchIn(versionToCheck)) {
                    items.add(DetectionItem(
                        "内核版本格式异常",
                        DetectionStatus.WARNING,
                        "内核版本格式不标准，可能为自定义内核",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) { /* 忽略后缀检测失败 */ }

            // 6. Java层与Native层对比校验
            try {
                // Shell命令(cat)读取/proc/version
                val shellResult = safeShellExec("cat /proc/version 2>/dev/null")
                val shellVersionRead = shellResult?.trim()

                // Java层使用ScanContext中已读取的/proc/version
                val javaVersionRead = procVersion?.trim()

                // Both sides are trimmed before comparing. The check is skipped when either read
                // is missing, including when the scan context held an empty version.
                if (javaVersionRead != null && shellVersionRead != null && javaVersionRead != shellVersionRead) {
                    items.add(DetectionItem(
                        "/proc/version Java/Native差异",
                        DetectionStatus.FAIL,
                        "Java层和Shell读取的/proc/version不一致",
                        Severity.HIGH
                    ))
                }
            } catch (e: Throwable) { /* 忽略对比检测失败 */ }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

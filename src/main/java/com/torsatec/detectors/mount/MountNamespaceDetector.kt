/*
 * Looks for root-related mounts by comparing several views of the mount table. The mount text
 * comes from the scan context, using the Java-layer mountinfo, or the native copy when the Java
 * one is empty. Four checks then run in turn: the mount namespace compared with PID 1's, the
 * mount-point count, mount points compared with PID 1's mountinfo, and Java lines compared with
 * native lines. Each check has its own try block and may append a DetectionItem, so a failure in
 * one does not stop the rest. If nothing is appended, one PASS item is returned instead.
 */
package com.torsatec.detectors.mount

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileRead
import com.torsatec.util.safeShellExec
import parser.MountPointParser

/**
 * Mount Namespace 检测器
 * 检测Mount Namespace隔离、命名空间异常和高级Mount分析
 *
 * - Namespace差异 + 异常挂载
 * - 挂载点过多检测
 * - PID 1 mountinfo 对比
 * - mountinfo Java/Native 差异
 */
class MountNamespaceDetector : IDetector {

    override val id = "mount_namespace"
    override val name = "Mount Namespace检测"
    override val category = DetectorCategory.MOUNT
    override val priority = 45

    // root相关挂载关键词
    private val rootKeywords = listOf(
        "magisk", "zygisk", "ksu", "apatch", "susfs", "lspd",
        "frida", "riru", "kernelsu", "xposed", "shamiko"
    )

    /**
     * This overload builds its own context with ScanContext.createSafe() and passes it on, so both
     * entry points run the same checks.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            // Java 层 mountinfo 为空时退回 Native 层数据
            val javaMountInfo = scanContext.mountInfo
            val nativeMountInfo = scanContext.nativeMountInfo
            // The count, the mount-point set and the PASS text below all use this chosen text, so
            // they describe the native data whenever the Java string is empty.
            val mountInfo = if (javaMountInfo.isNotEmpty()) javaMountInfo else nativeMountInfo
            val mountPoints = mountInfo.lines().filter { it.isNotBlank() }
            val mountPointCount = mountPoints.size

            // ─── Namespace差异检测 ───────────────────────────────────────
            try {
                // Each link names a mount namespace, so differing strings mean this process sees a
                // different namespace than init; if either command returns null the whole check is
                // skipped.
                val initMntNs = safeShellExec("readlink /proc/1/ns/mnt 2>/dev/null")?.trim()
                val selfMntNs = safeShellExec("readlink /proc/self/ns/mnt 2>/dev/null")?.trim()

                if (initMntNs != null && selfMntNs != null && initMntNs != selfMntNs) {
                    // Matching is a case-sensitive substring test on the whole line, so a keyword
                    // in any field counts, and "Magisk" in capitals would not match.
                    val abnormalMounts = mountInfo.lines().filter { line ->
                        rootKeywords.any { line.contains(it) }
                    }

                    if (abnormalMounts.isNotEmpty()) {
                        items.add(
                            DetectionItem(
                                name = "Namespace差异+异常挂载",
                                status = DetectionStatus.WARNING,
                                rawData = "挂载命名空间不同且发现${abnormalMounts.size}条root特征挂载",
                                severity = Severity.HIGH
                            )
                        )
                    }
                }
            } catch (_: Throwable) { }

            // ─── 挂载点过多检测 ──
            if (mountPointCount > 350) {
                // The threshold is strict: 351 non-blank lines raise the warning, 350 do not.
                try {
                    items.add(
                        DetectionItem(
                            name = "挂载点过多",
                            status = DetectionStatus.WARNING,
                            rawData = "挂载点数量异常多: ${mountPointCount}个(>350)，可能被注入了额外挂载",
                            severity = Severity.MEDIUM
                        )
                    )
                } catch (_: Throwable) { }
            }

            // ─── PID 1 mountinfo 对比 ───
            try {
                // A line such as "PPid:\t1234" yields 1234, while a missing line or a non-numeric
                // value yields 1. This value is read only when /proc/1/mountinfo cannot be read.
                val ppid = try {
                    scanContext.procSelfStatus
                        .lines()
                        .firstOrNull { it.startsWith("PPid:") }
                        ?.substringAfter(":")
                        ?.trim()
                        ?.toIntOrNull() ?: 1
                } catch (_: Throwable) { 1 }

                val initMountInfo = safeFileRead("/proc/1/mountinfo")
                    ?: safeFileRead("/proc/$ppid/mountinfo")

                if (initMountInfo != null && initMountInfo.isNotEmpty()) {
                    // Lines for which extractMountPoint returns null are dropped, and duplicates
                    // collapse in the set.
                    val initMountPoints = initMountInfo.lines()
                        .filter { it.isNotBlank() }
                        .mapNotNull { line ->
                        extractMountPoint(line)
                    }.toSet()

                    // 对比当前进程挂载点
                    val currentMountPoints = mountPoints.mapNotNull { line ->
                        extractMountPoint(line)
                    }.toSet()

                    // 找出当前有但 init 没有的异常挂载点
                    val abnormalInCurrent = (currentMountPoints - initMountPoints).filter { mp ->
                        rootKeywords.any { mp.contains(it) }
                    }

                    // Only mount points that this process sees, that init does not, and that
                    // contain a keyword are reported, and the text lists the first five of them.
                    if (abnormalInCurrent.isNotEmpty()) {
                        items.add(
                            DetectionItem(
                                name = "PID1对比异常挂载",
                                status = DetectionStatus.FAIL,
                                rawData = "仅在当前进程可见的root相关挂载: ${abnormalInCurrent.take(5).joinToString(", ")}",
                                severity = Severity.HIGH
                            )
                        )
                    }
                }
            } catch (_: Throwable) { }

            // ─── mountinfo Java/Native 差异 ─────────────────
            try {
                // Both sources must be non-empty. Whole lines are compared as sets, so line order
                // and duplicates are ignored, while a change in any single field makes the lines
                // differ.
                if (javaMountInfo.isNotEmpty() && nativeMountInfo.isNotEmpty()) {
                    val javaLines = javaMountInfo.lines().filter { it.isNotBlank() }.toSet()
                    val nativeLines = nativeMountInfo.lines().filter { it.isNotBlank() }.toSet()

                    val onlyInNative = nativeLines - javaLines
                    val onlyInJava = javaLines - nativeLines

                    val nativeRootMounts = onlyInNative.filter { line ->
                        rootKeywords.any { line.contains(it) }
                    }
                    val javaRootMounts = onlyInJava.filter { line ->
                        rootKeywords.any { line.contains(it) }
                    }

                    // One item covers both directions and reports each count. For example, two
                    // keyword lines found only in native data and none found only in Java give
                    // "Native独有2条, Java独有0条".
                    if (nativeRootMounts.isNotEmpty() || javaRootMounts.isNotEmpty()) {
                        items.add(
                            DetectionItem(
                                name = "mountinfo Java/Native差异",
                                status = DetectionStatus.FAIL,
                                rawData = "发现root相关的Java/Native挂载差异: " +
                                          "Native独有${nativeRootMounts.size}条, " +
                                          "Java独有${javaRootMounts.size}条",
                                severity = Severity.HIGH
                            )
                        )
                    }
                }
            } catch (_: Throwable) { }

            // 如果没有检测到任何问题,返回通过
            if (items.isEmpty()) {
                // This item is added only when none of the four checks added anything, and it
                // reports the count from the chosen mount text.
                items.add(
                    DetectionItem(
                        name = "Mount Namespace检测",
                        status = DetectionStatus.PASS,
                        rawData = "Namespace正常，挂载点: ${mountPointCount}个",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // An exception that escapes the inner blocks gives a success with no items, not a
            // failure and not a PASS item.
            DetectorResult.Success(emptyList())  // 静默降级
        }
    }

    // ─── 私有方法 ────────────────────────────────────────────────

    /** 从 mountinfo 行中提取挂载点 */
    private fun extractMountPoint(mountInfoLine: String): String? {
        // An empty result from MountPointParser.extract, or any exception, becomes null, so the
        // callers' mapNotNull drops lines that cannot be parsed.
        return try {
            val mountPoint = MountPointParser.extract(mountInfoLine)
            mountPoint.ifEmpty { null }
        } catch (_: Throwable) { null }
    }
}

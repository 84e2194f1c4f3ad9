/*
 * Looks for magisk-related content under /debug_ramdisk through four checks: sub-mount lines in
 * the mount table, a .magisk path, an ls listing of the directory, and the filesystem type of
 * mounts there. Mount text comes from the ScanContext, which prefers mountInfo and falls back to
 * nativeMountInfo. The last three checks each have their own try block, so one failing does not
 * stop the others. All findings go into one list, and a PASS item is added only if that list stays
 * empty.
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
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeShellExec

/**
 * 检测 /debug_ramdisk 异常挂载与 magisk 相关文件。
 * 深度加固：mountinfo 子挂载解析 + .magisk 文件检查 + ls 命令兜底 + 挂载文件系统类型校验
 */
class DebugRamdiskDetector : IDetector {
    override val id = "mount_debug_ramdisk"
    override val name = "Debug Ramdisk检测"
    override val category = DetectorCategory.MOUNT
    override val priority = 44

    /**
     * Builds a context with ScanContext.createSafe() and delegates to the overload below.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            val scanMountInfo = scanContext.mountInfo
            val nativeMountInfo = scanContext.nativeMountInfo
            // 优先使用 mountInfo，为空时退回 Native 读取结果
            val mountInfo = if (scanMountInfo.isNotEmpty()) scanMountInfo else nativeMountInfo

            // 深度检测 1: /debug_ramdisk 子挂载中含 magisk
            val abuseLines = mountInfo.lines().filter { it.trim().contains("/debug_ramdisk/") }
            // The trailing slash limits the lines to mounts below /debug_ramdisk. Once any such
            // line contains "magisk", the first three sub-mount lines are listed, each trimmed and
            // cut to 80 characters, whether or not each one names magisk.
            if (abuseLines.any { it.contains("magisk") }) {
                val abuseMounts = abuseLines.take(3).map { it.trim().take(80) }
                items.add(DetectionItem("debug_ramdisk异常子挂载",
                    DetectionStatus.FAIL,
                    "发现含magisk的debug_ramdisk子挂载: ${abuseMounts.joinToString("; ")}",
                    Severity.CRITICAL))
            }

            // 深度检测 2: .magisk 文件存在
            try {
                if (safeFileExists("/debug_ramdisk/.magisk")) {
                    items.add(DetectionItem("debug_ramdisk/.magisk",
                        DetectionStatus.FAIL,
                        "发现/debug_ramdisk/.magisk目录，Magisk root环境确认", Severity.CRITICAL))
                }
            } catch (e: Throwable) {
                // 静默处理,不影响检测流程
            }

            // 深度检测 3: shell 命令兜底
            try {
                val lsOutput = safeShellExec("ls -la /debug_ramdisk/ 2>/dev/null")
                if (!lsOutput.isNullOrBlank()) {
                    // Blank lines and the "total" summary line of ls -la are dropped before names
                    // are taken.
                    val files = lsOutput.lines().filter { it.isNotBlank() && !it.startsWith("total") && it.trim() != "." && it.trim() != ".." }
                    // 取每行最后一列作为文件名，并过滤掉 . 和 .. 条目
                    val realFiles = files.mapNotNull { line ->
                        val parts = line.trim().split("\\s+".toRegex())
                        // For a symlink line the last field is the link target, not the link name,
                        // so it is the target that gets matched against magisk.
                        parts.lastOrNull()
                    }.filter { it != "." && it != ".." }
                    if (realFiles.isNotEmpty()) {
                        val sensitive = realFiles.filter { it.contains("magisk") }
                        if (sensitive.isNotEmpty()) {
                            items.add(DetectionItem("debug_ramdisk含magisk",
                                DetectionStatus.FAIL,
                                "/debug_ramdisk/中发现magisk相关文件: ${sensitive.joinToString(", ")}",
                                Severity.CRITICAL))
                        }
                    }
                }
            } catch (e: Throwable) {
                // 静默处理,不影响检测流程
            }

            // 深度检测 4: mountinfo 文件系统类型异常
            try {
                // 检查 /debug_ramdisk/ 挂载点使用的文件系统类型
                mountInfo.lines()
                    .filter { it.contains("/debug_ramdisk") }
                    .forEach { line ->
                        val fields = line.trim().split("\\s+".toRegex())
                        // In the kernel's mountinfo format, the fields after the "-" separator are
                        // filesystem type, source and super options, so the third from the end is
                        // the type. For example, "... - overlay overlay rw" gives overlay, which
                        // is reported.
                        if (fields.size >= 9) {
                            // 取倒数第三个字段作为文件系统类型
                            val fsType = fields.getOrNull(fields.size - 3) ?: ""
                            // This filter also matches the /debug_ramdisk mount point itself, not
                            // only mounts beneath it. Each qualifying line adds its own HIGH item.
                            if (fsType.contains("magisk") || fsType == "overlay") {
                                items.add(DetectionItem("debug_ramdisk挂载类型",
                                    DetectionStatus.FAIL,
                                    "debug_ramdisk使用异常文件系统类型: $fsType",
                                    Severity.HIGH))
                            }
                        }
                    }
            } catch (e: Throwable) {
                // 静默处理,不影响检测流程
            }

            if (items.isEmpty()) {
                items.add(DetectionItem("Debug Ramdisk检测",
                    DetectionStatus.PASS,
                    "未检测到异常debug ramdisk内容", Severity.LOW))
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

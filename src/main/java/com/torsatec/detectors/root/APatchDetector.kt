/*
 * Collects root-tool evidence from three independent sources: fixed path existence, process lines
 * from the shared ScanContext ps snapshot, and a live dmesg read. All hits go into one list of
 * DetectionItem entries, and each is a CRITICAL FAIL. If nothing is found, a single LOW PASS item
 * stands in for the result. Any Throwable becomes a PASS item carrying its message, so callers get
 * a Success either way.
 */
package com.torsatec.detectors.root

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
 * APatch检测器
 *
 * 检测方法：
 * 1. 检查APatch相关文件和目录
 * 2. 检查APatch进程 (apd / apatchd / kpatchd)
 * 3. 分析内核日志 (dmesg) 中 .kpm 相关输出
 */
class APatchDetector : IDetector {

    override val id = "apatch"
    override val name = "APatch检测"
    override val category = DetectorCategory.ROOT
    override val priority = 13

    /** APatch相关文件和目录路径 */
    private val filePaths = listOf(
        "/dev/superuser",
    )

    /**
     * Without a caller-supplied snapshot, builds one through ScanContext.createSafe() and
     * delegates, so both entry points run the same checks.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // --- 1. 检查APatch文件 ---
            for (path in filePaths) {
                // Each existing path yields its own item, so two matching paths give two FAIL
                // entries.
                if (safeFileExists(path)) {
                    items.add(
                        DetectionItem(
                            name = "APatch文件: $path",
                            status = DetectionStatus.FAIL,
                            detail = "发现APatch相关文件/目录: $path",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // --- 2. 检查APatch进程 ---
            val psOutput = scanContext.psOutput
            // A blank snapshot skips the process check entirely; ps is not run here as a fallback.
            if (psOutput.isNotBlank()) {
                // 匹配apatchd、kpatchd或独立单词apd（忽略大小写）
                val apatchRegex = Regex("\\bapd\\b")
                // The line is lowercased first, so all three tests are case-insensitive and "APD"
                // or "KPatchd" match too.
                val apatchLines = psOutput.lines().filter { line ->
                    val lower = line.lowercase()
                    lower.contains("apatchd") ||
                            lower.contains("kpatchd") ||
                            apatchRegex.containsMatchIn(lower)
                }
                // Emits one item per matching ps line, so three matching processes give three
                // separate FAIL entries.
                for (line in apatchLines) {
                    items.add(
                        DetectionItem(
                            name = "APatch进程",
                            status = DetectionStatus.FAIL,
                            detail = "发现APatch相关进程(apd): ${line.trim()}",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // --- 3. 检查内核日志(dmesg)中 .kpm 相关日志 ---
            val dmesgOutput = safeShellExec("dmesg")
            // A null from safeShellExec skips this check; it does not count as a hit.
            if (dmesgOutput != null) {
                val kpmLines = dmesgOutput.lines().filter { line ->
                    line.contains(".kpm")
                }
                // Unlike the process check, all matching lines collapse into one item that reports
                // only their count; four lines containing ".kpm" give one item saying 4.
                if (kpmLines.isNotEmpty()) {
                    items.add(
                        DetectionItem(
                            name = "APatch KPM模块",
                            status = DetectionStatus.FAIL,
                            detail = "dmesg中发现.kpm(KPM内核模块)相关日志，共${kpmLines.size}条",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // 如果什么都没发现，返回正常
            if (items.isEmpty()) {
                // Reached only when none of the three checks added anything, so PASS never appears
                // next to a FAIL item.
                items.add(
                    DetectionItem(
                        name = "APatch检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现APatch相关痕迹",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // An exception is reported as PASS with LOW severity, and any findings gathered before
            // the throw are dropped, so a failing scan never shows up as a detection.
            DetectorResult.Success(
                listOf(
                    DetectionItem(
                        name = "APatch检测",
                        status = DetectionStatus.PASS,
                        detail = "检测过程异常: ${e.message}",
                        severity = Severity.LOW
                    )
                )
            )
        }
    }
}

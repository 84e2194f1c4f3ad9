/*
 * Combines five checks into a list of FAIL items: a fixed path list, a magisk -v probe, an overlay
 * directory, the process list and the SELinux context. The process and SELinux checks prefer the
 * ScanContext snapshot and run their own shell command or file read only when that value is blank.
 * Those two checks have their own try, so a failure there loses only that check. A throw anywhere
 * else drops every finding and yields a single PASS item.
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
import com.torsatec.util.safeFileRead
import com.torsatec.util.safeShellExec

class MagiskDetector : IDetector {

    override val id = "magisk"
    override val name = "Magisk检测"
    override val category = DetectorCategory.ROOT
    override val priority = 11

    /**
     * Every path is checked on its own, so n existing paths give n CRITICAL items.
     */
    private val filePaths = listOf(
        "/sbin/magisk",
        "/sbin/magiskd",
        "/sbin/magiskinit",
        "/sbin/.magisk",
        "/sbin/.magisk_block",
        "/sbin/.magisk_unblock",
        "/sbin/.magisk_img",
        "/dev/magisk",
        "/dev/.magisk",
    )

    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // --- 1. 检查Magisk文件 ---
            for (path in filePaths) {
                if (safeFileExists(path)) {
                    items.add(
                        DetectionItem(
                            name = "Magisk文件: $path",
                            status = DetectionStatus.FAIL,
                            detail = "发现Magisk相关文件/目录: $path",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // --- 2. 执行 magisk -v 命令 ---
            val magiskVersionOutput = safeShellExec("magisk -v")
            // Null or blank output skips the check before the pattern test.
            if (magiskVersionOutput != null && magiskVersionOutput.isNotBlank()) {
                // 此检测用于验证magisk命令是否可用
                val trimmed = magiskVersionOutput.trim()
                // 如果命令成功执行且返回有效输出（非错误信息），则认为Magisk存在
                if (trimmed.matches(Regex("^\\d+.*|^[a-zA-Z].*:\\d+.*"))) {
                    items.add(
                        DetectionItem(
                            name = "Magisk命令",
                            status = DetectionStatus.FAIL,
                            detail = "magisk -v命令执行成功，返回: ${magiskVersionOutput.trim()}",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            }

            // --- 3. 检查Ramdisk中是否存在Magisk注入痕迹 ---
            // /overlay.d 目录是Magisk在Ramdisk中注入的痕迹
            val overlayPath = "/overlay.d"
            // A single fixed directory check that adds at most one item.
            if (safeFileExists(overlayPath)) {
                items.add(
                    DetectionItem(
                        name = "Magisk Ramdisk",
                        status = DetectionStatus.FAIL,
                        detail = "发现Magisk overlay.d目录: $overlayPath",
                        severity = Severity.CRITICAL
                    )
                )
            }

            // --- 4. 检查Magisk进程 (优先从ScanContext获取ps输出) ---
            try {
                // The snapshot is used first, and ps -A runs only when it is blank; a null result
                // becomes "", which gives one empty line and no match.
                var psOutput = scanContext.psOutput
                if (psOutput.isBlank()) {
                    psOutput = safeShellExec("ps -A") ?: ""
                }
                // Lowercasing makes the test case-insensitive, so "MagiskD" also matches.
                val magiskProcesses = psOutput.lines().filter {
                    val lower = it.lowercase()
                    lower.contains("magiskd") ||
                            lower.contains("magiskinit")
                }
                if (magiskProcesses.isNotEmpty()) {
                    items.add(
                        DetectionItem(
                            name = "Magisk进程",
                            status = DetectionStatus.FAIL,
                            detail = "发现Magisk相关进程: ${magiskProcesses.take(3).joinToString("; ") { it.trim() }}",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            } catch (e: Throwable) {
                // 进程检查失败
            }

            // --- 5. 检查SELinux上下文中是否存在Magisk痕迹 (优先从ScanContext获取) ---
            try {
                var selinuxContext = scanContext.selinuxContext
                if (selinuxContext.isBlank()) {
                    // The elvis chain falls through only on null: id -Z is tried first, then
                    // /proc/self/attr/current. An empty string from id -Z stops the chain and
                    // leaves the context blank.
                    selinuxContext = safeShellExec("id -Z")
                        ?: safeFileRead("/proc/self/attr/current")
                        ?: ""
                }
                // A case-sensitive substring test, so only lowercase "magisk" in the context
                // string counts.
                if (selinuxContext.isNotBlank() && selinuxContext.contains("magisk")) {
                    items.add(
                        DetectionItem(
                            name = "Magisk SELinux上下文",
                            status = DetectionStatus.FAIL,
                            detail = "检测到Magisk SELinux上下文: $selinuxContext",
                            severity = Severity.HIGH
                        )
                    )
                }
            } catch (e: Throwable) {
                // SELinux检查失败
            }

            // 如果什么都没发现，返回正常
            if (items.isEmpty()) {
                // PASS is added only when all five checks added nothing, including checks skipped
                // by their inner catch.
                items.add(
                    DetectionItem(
                        name = "Magisk检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现Magisk相关痕迹",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Only throws outside the two inner try blocks reach here, and they discard every item
            // collected so far.
            DetectorResult.Success(
                listOf(
                    DetectionItem(
                        name = "Magisk检测",
                        status = DetectionStatus.PASS,
                        detail = "检测过程异常: ${e.message}",
                        severity = Severity.LOW
                    )
                )
            )
        }
    }
}

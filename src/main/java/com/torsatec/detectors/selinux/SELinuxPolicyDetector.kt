/*
 * Runs three independent SELinux checks and gathers their items into one Success result. The first
 * checks whether /sys/fs/selinux/context exists. The second scans the printable strings of the
 * loaded policy for keywords through a shell pipeline. The third tests the context string from
 * ScanContext for the same keywords. Each check has its own try block, so one failing leaves the
 * others' items in place. A throw adds nothing in the first and third checks, while the second
 * records a PASS. The rootKeywords list both labels policy matches and tests the process context.
 */
package com.torsatec.detectors.selinux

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
 * SELinux策略检测器
 * 检查context文件、策略中的Root相关域及当前进程context
 */
class SELinuxPolicyDetector : IDetector {
    override val id = "selinux_policy"
    override val name = "SELinux策略检测"
    override val category = DetectorCategory.SELINUX
    override val priority = 52

    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // 方法1: 检查SELinux context文件存在性
            try {
                // Only existence is tested; the file contents are not read. A missing file gives a
                // MEDIUM WARNING rather than a FAIL.
                if (safeFileExists("/sys/fs/selinux/context")) {
                    items.add(DetectionItem(
                        name = "SELinux context文件存在性",
                        status = DetectionStatus.PASS,
                        detail = "SELinux context文件存在: /sys/fs/selinux/context",
                        severity = Severity.LOW
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "SELinux context文件存在性",
                        status = DetectionStatus.WARNING,
                        detail = "SELinux context文件不存在: /sys/fs/selinux/context",
                        severity = Severity.MEDIUM
                    ))
                }
            } catch (e: Throwable) {
                // 忽略
            }

            // 方法2: 检查SELinux策略文件中是否有Root相关域
            try {
                // The grep pattern repeats the five rootKeywords. Errors from cat are discarded to
                // /dev/null, so an unreadable policy leaves no error text in the output.
                val cmdResult = safeShellExec(
                    "cat /sys/fs/selinux/policy 2>/dev/null | strings | grep -E 'magisk|ksu|apatch|zygisk|lsposed'",
                    5000L
                )
                // Any non-blank output counts as a hit and gives a CRITICAL FAIL. Null or blank
                // output gives a PASS.
                if (!cmdResult.isNullOrBlank()) {
                    // Matched names are found again by case-sensitive substring search over the
                    // whole output, so a line containing 'magisk_file' contributes 'magisk'. This
                    // list only labels the detail text; the decision was already made by the blank
                    // check.
                    val matchedKeywords = rootKeywords.filter { cmdResult.contains(it) }
                    items.add(DetectionItem(
                        name = "SELinux策略Root域检测",
                        status = DetectionStatus.FAIL,
                        detail = "SELinux策略中发现Root相关域: ${matchedKeywords.joinToString(", ")}",
                        severity = Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "SELinux策略Root域检测",
                        status = DetectionStatus.PASS,
                        detail = "SELinux策略中未发现Root相关域",
                        severity = Severity.LOW
                    ))
                }
            } catch (e: Throwable) {
                // 权限不足无法读取
                items.add(DetectionItem(
                    name = "SELinux策略Root域检测",
                    status = DetectionStatus.PASS,
                    detail = "无法读取SELinux策略（正常，无root权限）",
                    severity = Severity.LOW
                ))
            }

            // 方法3: 检查当前进程SELinux context
            try {
                // The context is trimmed first. If the result is empty, no item is added at all,
                // unlike SELinuxContextDetector, which reports that case as a PASS.
                val ctx = scanContext.selinuxContext.trim()
                if (ctx.isNotEmpty()) {
                    // This is a plain substring test over the whole context, not the field-based
                    // match in SELinuxContextDetector. So 'u:r:magisk:s0' fails, and so does any
                    // context containing 'ksu' anywhere in its text.
                    val containsRootDomain = rootKeywords.any { ctx.contains(it) }
                    if (containsRootDomain) {
                        items.add(DetectionItem(
                            name = "进程SELinux context",
                            status = DetectionStatus.FAIL,
                            detail = "当前进程context含Root相关域: $ctx",
                            severity = Severity.CRITICAL
                        ))
                    } else {
                        items.add(DetectionItem(
                            name = "进程SELinux context",
                            status = DetectionStatus.PASS,
                            detail = "当前进程context正常: $ctx",
                            severity = Severity.LOW
                        ))
                    }
                }
            } catch (e: Throwable) {
                // 忽略
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }

    /**
     * Declared after detect but initialized when the instance is built, so it is ready before
     * detect can run.
     */
    private val rootKeywords = listOf("magisk", "ksu", "apatch", "zygisk", "lsposed")
}

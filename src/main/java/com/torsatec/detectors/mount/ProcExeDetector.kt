/*
 * Checks the target of /proc/self/exe, which is read through shell commands. It reports a target
 * that lies outside the expected system binaries and contains a root keyword, and also a target
 * that differs between readlink and the "ls -la" arrow when the two are not both expected paths.
 * If neither finding is made, one PASS item holding the path is returned, and any escaping
 * exception yields an empty success.
 */
package com.torsatec.detectors.mount

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeShellExec

/**
 * /proc/self/exe 检测器
 * 检测可执行文件路径是否正常
 *
 * - readlink 单源检查
 * - readlink 多源对比
 */
class ProcExeDetector : IDetector {

    override val id = "mount_proc_exe"
    override val name = "/proc/self/exe检测"
    override val category = DetectorCategory.MOUNT
    override val priority = 46

    /**
     * A path counts as expected if it equals one of these entries or starts with one, so
     * "/system/bin/shx" is also accepted through the "/system/bin/sh" prefix.
     */
    private val expectedPaths = listOf(
        "/system/bin/app_process64",
        "/system/bin/app_process32",
        "/system/bin/app_process",
        "/system/bin/toybox",
        "/system/bin/sh"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            // If this is null, the first check is skipped and the PASS text shows "未知".
            val readlinkPath = safeShellExec("readlink /proc/self/exe")?.trim()

            // ─── readlink 单源检查 ─────────
            if (readlinkPath != null) {
                val isNormalPath = expectedPaths.any { readlinkPath == it || readlinkPath.startsWith(it) }

                if (!isNormalPath) {
                    // 只检查包含明确root关键词的路径
                    val rootExeKeywords = listOf("magisk", "zygisk", "ksu", "apatch", "frida", "riru", "xposed")
                    // Only unexpected paths that also contain one of these substrings are
                    // reported. Other unexpected paths produce no item here.
                    val hasRootKeyword = rootExeKeywords.any { readlinkPath.contains(it) }
                    if (hasRootKeyword) {
                        items.add(
                            DetectionItem(
                                name = "exe路径含root关键词",
                                status = DetectionStatus.FAIL,
                                rawData = "exe指向含root关键词的路径: $readlinkPath",
                                severity = Severity.CRITICAL
                            )
                        )
                    }
                }
            }

            // ─── readlink 多源对比 ───
            try {
                val linkTarget = safeShellExec("readlink /proc/self/exe")?.trim()
                val lsOutput = safeShellExec("ls -la /proc/self/exe 2>/dev/null")

                // The target is the text after the first "->", trimmed. For example, "...
                // /proc/self/exe -> /system/bin/toybox" gives "/system/bin/toybox", while output
                // with no arrow gives null and the comparison is skipped.
                val lsTarget = lsOutput?.let { output ->
                    val arrowIdx = output.indexOf("->")
                    if (arrowIdx >= 0) output.substring(arrowIdx + 2).trim() else null
                }

                if (linkTarget != null && lsTarget != null && linkTarget != lsTarget) {
                    // 两者都指向已知可执行文件时视为正常，否则报告差异
                    val isAttack = !(expectedPaths.any { linkTarget.startsWith(it) } &&
                        expectedPaths.any { lsTarget.startsWith(it) })
                    if (isAttack) {
                        items.add(
                            DetectionItem(
                                name = "readlink多源对比",
                                status = DetectionStatus.FAIL,
                                rawData = "readlink=$linkTarget vs ls -la=$lsTarget",
                                severity = Severity.HIGH
                            )
                        )
                    }
                }
            } catch (_: Throwable) { }

            // 如果没有检测到任何问题,正常路径视为通过
            if (items.isEmpty()) {
                // A PASS item is added only when neither check found anything.
                items.add(
                    DetectionItem(
                        name = "/proc/self/exe检测",
                        status = DetectionStatus.PASS,
                        rawData = "可执行文件路径正常: ${readlinkPath ?: "未知"}",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Any exception outside the inner try block gives a success with no items.
            DetectorResult.Success(emptyList())
        }
    }
}

/*
 * Scans this process's open file descriptors for links into root or hook frameworks. Each name
 * under /proc/self/fd is resolved with a shell readlink, and each resolved target is matched
 * case-insensitively against a short keyword list. A match adds one HIGH-severity FAIL item. If
 * nothing matches, or if the scan throws, the result is a single LOW-severity PASS item.
 */
package com.torsatec.detectors.process

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeShellExec
import java.io.File

/**
 * 文件描述符泄露检测
 */
class FdLeakDetector : IDetector {
    override val id = "proc_fd_leak"
    override val name = "FD泄露检测"
    override val category = DetectorCategory.PROCESS
    override val priority = 65

private val suspiciousKeywords = listOf("magisk", "zygisk", "lsposed")

override suspend fun detect(context: Context): DetectorResult {
    return try {
        val items = mutableListOf<DetectionItem>()
        // If the directory cannot be listed, list() returns null. The empty array then skips the
        // loop, and the scan reports PASS.
        val fdNames = File("/proc/self/fd").list() ?: emptyArray()
        for (fd in fdNames) {
            try {
                // Each fd is resolved with a shell readlink of the app's fd ($PPID, the shell's
                // parent); a null result skips that fd and adds no item.
                val linkTarget = safeShellExec("readlink /proc/\$PPID/fd/$fd")?.trim() ?: continue
                // Lowercasing lets a target such as "/data/adb/Magisk/x" still match the lowercase
                // "magisk" keyword.
                val lowerTarget = linkTarget.lowercase()
                for (keyword in suspiciousKeywords) {
                    if (lowerTarget.contains(keyword)) {
                        items.add(
                            DetectionItem(
                                name = "FD泄露: $keyword",
                                status = DetectionStatus.FAIL,
                                description = "文件描述符fd=$fd" + "指向可疑路径: $linkTarget",
                                severity = Severity.HIGH
                            )
                        )
                        // Only the first matching keyword is reported for each fd. A target such
                        // as "/data/adb/magisk/zygisk" yields "FD泄露: magisk" only, because
                        // "magisk" comes first in the list.
                        break
                    }
                }
            } catch (_: Throwable) { /* skip individual fd */ }
        }
        // The PASS item is added only when no fd produced a FAIL, so a result never mixes PASS and
        // FAIL entries.
        if (items.isEmpty()) {
            items.add(DetectionItem("FD泄露检查", DetectionStatus.PASS, "未发现可疑文件描述符泄露", Severity.LOW))
        }
        DetectorResult.Success(items)
    } catch (_: Throwable) {
        // An error outside the per-fd try still returns Success with a PASS item, never a failure
        // result. Callers cannot tell this case apart from a clean scan except by its description
        // text.
        DetectorResult.Success(listOf(
            DetectionItem("FD泄露检查", DetectionStatus.PASS, "检测完成(异常安全退出)", Severity.LOW)
        ))
    }
}
}

/*
 * Reports leftovers of a WechatXposed folder on shared storage in two passes. First the two known
 * directories are probed, and each one found gets a parent item plus one item per listed entry.
 * Then a shell find two levels deep under /storage/emulated/0/ matches either name casing and adds
 * one item for each hit outside those directories. All items are FAIL with HIGH severity, and any
 * Throwable returns Success with an empty list.
 */
package com.torsatec.detectors.residue

import android.content.Context

import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.shellFileExists
import com.torsatec.util.shellListFiles
import com.torsatec.util.safeShellExec

class WechatXposedDetector : IDetector {
    override val id = "wechat_xposed"
    override val name = "微信Xposed模块残留"
    override val category = DetectorCategory.APP
    override val priority = 123

    private val paths = listOf(
        "/storage/emulated/0/Download/WechatXposed",
        "/storage/emulated/0/WechatXposed"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            for (path in paths) {
                // Both probes can run here, since both paths lie on shared storage.
                if (safeFileExists(path) || shellFileExists(path)) {
                    val contents = shellListFiles(path)
                    val detail = if (contents.isNotEmpty()) {
                        "发现微信Xposed模块残留目录: $path，内容: ${contents.joinToString(", ")}"
                    } else {
                        "发现微信Xposed模块残留目录: $path"
                    }
                    items.add(DetectionItem("微信Xposed残留: ${path.substringAfterLast("/")}", DetectionStatus.FAIL, detail, Severity.HIGH))
                    for (line in contents) {
                        items.add(DetectionItem("微信Xposed文件: $line", DetectionStatus.FAIL, "在${path}中发现: $line", Severity.HIGH))
                    }
                }
            }

            // -maxdepth 2 stops at entries such as /storage/emulated/0/Download/WechatXposed and
            // does not descend further. stderr is discarded, so permission errors never become
            // lines.
            val findOutput = safeShellExec("find /storage/emulated/0/ -maxdepth 2 \\( -name '*WechatXposed*' -o -name '*wechatxposed*' \\) 2>/dev/null")
            if (!findOutput.isNullOrBlank()) {
                // Output is split per line and blank lines are skipped, so a trailing newline adds
                // no empty item.
                findOutput.lines().filter { it.isNotBlank() }.forEach { line ->
                    // Hits under the known paths were already reported above
                    val isDefaultPath = paths.any { line == it || line.startsWith("$it/") }
                    if (!isDefaultPath) {
                        items.add(DetectionItem("微信Xposed残留", DetectionStatus.FAIL, "发现微信Xposed相关文件: $line", Severity.HIGH))
                    }
                }
            }

            DetectorResult.Success(items)
        } catch (_: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

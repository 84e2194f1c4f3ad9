/*
 * Looks for a fixed set of directories under /data and shared storage in three passes that all
 * feed one ordered, de-duplicated set. A Java file check runs first, with a shell check only for
 * shared-storage paths. Paths still missing then go to NativeBridge access checks. Finally, a
 * filtered shell listing of /data can add directory names on its own. Each path found yields one
 * HIGH failure, plus one more for each entry that shellListFiles returns for it.
 */
package com.torsatec.detectors.residue

import android.content.Context
import com.torsatec.core.NativeBridge
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeShellExec
import com.torsatec.util.shellFileExists
import com.torsatec.util.shellListFiles

/**
 * 违规目录检测器
 * 在 safeFileExists 失败时用 Shell 兜底验证
 */
class ForbiddenFolderDetector : IDetector {
    override val id = "forbidden_folders"
    override val name = "违规文件夹检测"
    override val category = DetectorCategory.APP
    override val priority = 126
    override val timeout = 15000L

    private val forbiddenPaths = listOf(
        "/data/配置", "/data/快斗", "/data/中野三玖", "/data/葫芦娃",
        "/storage/emulated/0/Han.GJZS", "/storage/emulated/0/elgg", "/storage/emulated/0/apks",
    )

    override suspend fun detect(context: Context): DetectorResult = runCatching {
        val items = mutableListOf<DetectionItem>()
        val allFound = linkedSetOf<String>()

        // 通道1：双通道 exists 检测
        for (p in forbiddenPaths) {
            val javaFile = safeFileExists(p)
            // The shell fallback runs only when the Java check failed and the path lies under
            // /storage/emulated/, so /data paths never reach it in this pass.
            val shellResolve = !javaFile && p.startsWith("/storage/emulated/") && shellFileExists(p)
            if (javaFile || shellResolve) allFound.add(p)
        }

        // 通道2：NativeBridge 兜底
        for (p in forbiddenPaths) {
            // Only paths missed by the first pass reach the native check, so no path is checked
            // twice once it is found.
            if (p !in allFound) {
                val nativeExists = NativeBridge.safeAccessCheck(p)
                if (nativeExists || (p.startsWith("/storage/emulated/") && shellFileExists(p))) allFound.add(p)
            }
        }

        // 通道3：Shell ls 批量验证
        val raw = safeShellExec("ls -la /data/ 2>/dev/null | grep -iE '配置|快斗|三玖|葫芦'")
        if (!raw.isNullOrBlank()) {
            for (line in raw.lines().filter { it.isNotBlank() }) {
                // The last whitespace-separated token of an ls -la line is taken as the name. A
                // line ending in 配置 adds /data/配置, which the set ignores if an earlier pass
                // already found it.
                val name = line.trim().split(Regex("\\s+")).lastOrNull() ?: ""
                allFound.add("/data/$name")
            }
        }

        // 收集结果
        for (p in allFound) {
            val contents = shellListFiles(p)
            val detail = if (contents.isNotEmpty()) "发现外挂/辅助工具目录: $p，内容: ${contents.joinToString(", ")}" else "发现外挂/辅助工具目录: $p"
            items.add(DetectionItem("违规目录: ${p.substringAfterLast("/")}", DetectionStatus.FAIL, detail, Severity.HIGH))
            for (f in contents) {
                items.add(DetectionItem("违规文件: $f", DetectionStatus.FAIL, "在${p}中发现文件: $f", Severity.HIGH))
            }
        }

        DetectorResult.Success(items)
    }.getOrElse { DetectorResult.Success(emptyList()) }
}

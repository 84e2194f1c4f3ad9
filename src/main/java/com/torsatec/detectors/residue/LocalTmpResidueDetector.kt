/*
 * Reports debugging and tool leftovers in /data/local/tmp. Each full path is first tried with
 * safeFileExists. Then a single ls -la of the directory is searched for a list of bare names, and
 * any name not already covered is added. A separate stat call reads the directory inode and
 * reports it as a low-severity PASS note. Every collected path then becomes one HIGH failure,
 * placed after the inode note.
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
import com.torsatec.util.safeShellExec

/**
 * /data/local/tmp 残留检测器
 * 检测调试工具残留
 * 检测策略：双通道（Java File + Shell ls），另输出 inode 信息。
 */
class LocalTmpResidueDetector : IDetector {
    override val id = "local_tmp_residue"
    override val name = "/data/local/tmp残留检测"
    override val category = DetectorCategory.APP
    override val priority = 122

    private val residuePaths = listOf(
        "/data/local/tmp/luckys", "/data/local/tmp/HyperCeiler",
        "/data/local/tmp/simpleHook", "/data/local/tmp/DisabledAllGoogleServices",
        "/data/local/tmp/cleaner_starter", "/data/local/tmp/byyang",
        "/data/local/tmp/mount_mask", "/data/local/tmp/mount_mark",
        "/data/local/tmp/scriptTMP", "/data/local/tmp/horae_control.log",
        "/data/local/tmp/resetprop", "/data/local/tmp/Surfing_update",
        "/data/local/tmp/yshell", "/data/local/tmp/encore_logo.png",
        "/data/local/tmp/pkg_extract", "/data/local/tmp/shizuku",
        "/data/local/tmp/shizuku_starter", "/data/local/tmp/input_devices",
    )

    override suspend fun detect(context: Context): DetectorResult = runCatching {
        val items = mutableListOf<DetectionItem>()
        // This is a plain list, so duplicates are kept out only by the startsWith check in the
        // name pass.
        val allFound = mutableListOf<String>()

        for (p in residuePaths) {
            if (safeFileExists(p)) allFound.add(p)
        }
        // A failed or empty listing leaves an empty string, so the name pass below adds nothing.
        val rawOutput = safeShellExec("ls -la /data/local/tmp/ 2>/dev/null") ?: ""
        for (name in listOf(
            "luckys", "HyperCeiler", "simpleHook", "DisabledAllGoogleServices", "cleaner_starter", "byyang",
            "mount_mask", "mount_mark", "scriptTMP", "horae_control", "resetprop", "Surfing_update", "yshell",
            "encore_logo", "pkg_extract", "shizuku", "input_devices",
        )) {
            // Names are matched as substrings of the whole listing. A listing that only has
            // shizuku_starter still adds /data/local/tmp/shizuku; a name is skipped when a path found
            // so far starts with it, as horae_control.log does for horae_control.
            if (name in rawOutput) { val p = "/data/local/tmp/$name"; if (allFound.none { it.startsWith(p) }) allFound.add(p) }
        }

        var currentInode: Long? = null
        val statRaw = safeShellExec("stat -c '%i' /data/local/tmp 2>/dev/null")
        // Output that is null or not a whole number leaves the inode unknown, and no inode item is
        // added.
        if (statRaw != null) currentInode = statRaw.trim().toLongOrNull()
        // Only inodes above 10000 are reported. For example, an output of 123456 adds a PASS item,
        // while 5000 adds none.
        if (currentInode != null && currentInode > 10000L) {
            items.add(DetectionItem("tmp目录inode信息", DetectionStatus.PASS,
                "/data/local/tmp inode=$currentInode；inode 仅为文件标识，数值大小不代表操作历史；具体残留文件仍按原规则检测",
                Severity.LOW))
        }

        // Items follow the order of discovery: file-check hits in list order first, then matches
        // from the listing.
        for (p in allFound) {
            items.add(DetectionItem("tmp残留: ${p.substringAfterLast("/")}", DetectionStatus.FAIL, "发现残留文件: $p", Severity.HIGH))
        }

        DetectorResult.Success(items)
    }.getOrElse { DetectorResult.Success(emptyList()) }
}

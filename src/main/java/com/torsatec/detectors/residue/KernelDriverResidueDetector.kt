/*
 * Looks for kernel module, driver and config residue at a fixed list of paths, with a shell
 * listing of .ko and .so files in two directories widening the search. Paths go through
 * safeFileExists first and reach NativeBridge only when still missing. Listed files are added when
 * their last token is an absolute path. Every path in the resulting ordered set becomes one
 * failure item, whose severity comes from its suffix or location.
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

/**
 * 内核/驱动残留检测器
 * 检测内核模块、驱动文件残留
 */
class KernelDriverResidueDetector : IDetector {
    override val id = "kernel_driver_residue"
    override val name = "内核/驱动残留"
    override val category = DetectorCategory.APP
    override val priority = 125

    private val residuePaths = listOf(
        "/data/nh", "/data/nh2", "/data/nh3", "/data/nh4", "/data/nh5",
        "/data/nh.ko", "/data/jz", "/data/jz.sh",
        "/data/system/1iboxmem.so", "/data/system/liborangeinit.so", "/data/system/xydriver.ko",
        "/data/gamepad_driver.so", "/system/lib/hid/gamepad_driver.so",
        "/data/.gamepad_driver_installed",
        "/dev/Bing", "/data/BingPUBG", "/data/BingHPJY",
        "/data/单发枪配置.txt", "/data/A内核.ini", "/data/物资.txt",
        "/data/HPX", "/data/HPY", "/data/system/HPX", "/data/system/HPY",
        "/storage/emulated/0/落叶配置", "/storage/emulated/0/BY物资",
        "/sdcard/imei", "/sdcard/km", "/sdcard/M3u898k", "/sdcard/rlgg",
        "/data/apple", "/data/lolcat", "/data/incremiopcvb", "/data/ru.sxbuIDfx.pFSOyagrF",
        "/data/tmp",
        "/data/system/orangekernel", "/data/system/orange/kernel",
        "/data/system/orange", "/data/system/orange-kernel", "/data/system/orange_kernel",
        "/data/data/88imei", "/data/data/88km", "/data/data/imei", "/data/data/km",
        "/data/system/PBX", "/data/system/out", "/data/data/PBX", "/data/data/out",
    )

    override suspend fun detect(context: Context): DetectorResult = runCatching {
        val items = mutableListOf<DetectionItem>()
        // An ordered set, so each path is reported once even when several checks find it, in the
        // order it was first found.
        val allFound = linkedSetOf<String>()

        for (p in residuePaths) { if (safeFileExists(p)) allFound.add(p) }
        for (p in residuePaths) { if (p !in allFound && NativeBridge.safeAccessCheck(p)) allFound.add(p) }

        // The globs are given as absolute patterns, so ls prints each match with its full path as
        // the last field.
        val rawKo = safeShellExec("ls -la /data/*.ko /data/system/*.ko /data/system/*.so 2>/dev/null")
        if (!rawKo.isNullOrBlank()) {
            for (line in rawKo.lines().filter { it.isNotBlank() && !it.contains("No such file") }) {
                val f = line.trim().split(Regex("\\s+")).lastOrNull() ?: ""
                // Tokens that do not start with '/' are dropped, such as the last word of a line
                // that is not a file entry.
                if (f.startsWith("/")) allFound.add(f)
            }
        }

        for (p in allFound) {
            // Branches are tried in order: /data/nh.ko and /data/system/xydriver.ko give CRITICAL,
            // /dev/Bing gives CRITICAL, and every other path, including .so files and /data/jz.sh,
            // ends up HIGH.
            val severity = when {
                // 内核模块 → CRITICAL
                p.endsWith(".ko") -> Severity.CRITICAL
                p.endsWith(".so") -> Severity.HIGH
                // 设备驱动节点 → CRITICAL
                p.startsWith("/dev/") -> Severity.CRITICAL
                // 配置文件/参数文件 → HIGH
                p.contains("配置") || p.contains("物资") || p.contains("ini") || p.contains("txt") -> Severity.HIGH
                // 其他 → HIGH
                else -> Severity.HIGH
            }
            items.add(DetectionItem("驱动残留: ${p.substringAfterLast("/")}", DetectionStatus.FAIL,
                "发现内核/驱动残留: $p", severity))
        }

        DetectorResult.Success(items)
    }.getOrElse { DetectorResult.Success(emptyList()) }
}

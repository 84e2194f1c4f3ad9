/*
 * Gathers evidence that EGL or Vulkan graphics libraries are overlaid or replaced. It combines the
 * mount table text, the process maps text from the ScanContext, and stat calls run through
 * safeShellExec. The checks run in a fixed order and all append to one shared items list. Each
 * later check has its own try block, so a failure there keeps the items already added. The first
 * check always adds either WARNING items or one PASS item, and the final step drops that PASS once
 * any non-PASS item exists.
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
import com.torsatec.util.safeShellExec
import java.io.File

class MountGraphicsDetector : IDetector {
    override val id = "mount_graphics"
    override val name = "图形库挂载检测"
    override val category = DetectorCategory.MOUNT
    override val priority = 47

    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
        val items = mutableListOf<DetectionItem>()

        // Java mount text is used if non-empty, otherwise the native text.
        val mountInfo = if (scanContext.mountInfo.length > 0) scanContext.mountInfo else scanContext.nativeMountInfo

        // Check if GPU-related directories are overlaid with mounts
        val gpuPaths = listOf(
            "vendor/lib/egl",
            "vendor/lib/hw/vulkan"
        )

        val mountLines = mountInfo.lines()
        val gpuMountAnomalies = mutableListOf<String>()

        for (line in mountLines) {
            for (gpuPath in gpuPaths) {
                // The break records a mount line at most once, even if several GPU paths appear in
                // it.
                if (line.contains(gpuPath)) {
                    gpuMountAnomalies.add("$gpuPath: ${line.trim()}")
                    break
                }
            }
        }

        if (gpuMountAnomalies.isNotEmpty()) {
            // At most five WARNING items come from this check.
            gpuMountAnomalies.take(5).forEach { anomaly ->
                items.add(DetectionItem(
                    item = "图形库覆盖",
                    status = DetectionStatus.WARNING,
                    description = "检测到图形库异常覆盖: $anomaly",
                    severity = Severity.MEDIUM
                ))
            }
        } else {
            items.add(DetectionItem(
                item = "图形库挂载检测",
                status = DetectionStatus.PASS,
                description = "未检测到异常图形库挂载",
                severity = Severity.LOW
            ))
        }

        // st_dev of each egl library compared against the /vendor partition
        try {
            val eglDir = File("/vendor/lib64/egl")
            // stat %d prints the st_dev number of /vendor. If the shell call gives null, the whole
            // per-file comparison is skipped.
            val realDev = safeShellExec("stat -c '%d' /vendor 2>/dev/null")?.trim()
            if (eglDir.exists() && realDev != null) {
                // listFiles returns null on I/O error, which is treated as no files.
                val eglLibs = eglDir.listFiles() ?: emptyArray()
                for (sof in eglLibs) {
                    try {
                        // The path is single-quoted and each embedded quote is rewritten as '\''
                        // so the shell sees one literal argument. For example, /vendor at 64773
                        // and a library at 43 means the file sits on another filesystem, which
                        // gives a FAIL.
                        val devOut = safeShellExec("stat -c '%d' '${sof.absolutePath.replace("'", "'\\''")}' 2>/dev/null")?.trim()
                        if (devOut != null && devOut != realDev) {
                            items.add(DetectionItem(
                                item = "st_dev设备号异常[${sof.name}]",
                                status = DetectionStatus.FAIL,
                                description = "egl库${sof.name}的st_dev=${devOut}与/vendor分区dev=${realDev}不同，可能被覆盖挂载",
                                severity = Severity.HIGH
                            ))
                        }
                    } catch (ignored: Throwable) {}
                }
            }
        } catch (ignored: Throwable) {}

        // GPU lib inode consistency (from maps vs filesystem)
        val maps = scanContext.maps
        try {
            val gpuLibMarkers = listOf("libGLES", "libEGL", "libvulkan", "egl/")
            for (marker in gpuLibMarkers) {
                val mapsLines = maps.lines()
                    .filter { it.contains(marker) && it.contains(".so") }
                // Only the first three matching maps lines per marker are checked, so one line may
                // be checked again under another marker.
                for (line in mapsLines.take(3)) {
                    try {
                        // A maps line reads address, perms, offset, dev, inode, path, so tokens 4
                        // and 5 are inode and path. Anonymous mappings have fewer than six tokens
                        // and are skipped.
                        val tokens = line.trim().split("\\s+".toRegex())
                        if (tokens.size < 6) continue
                        val mapInode = tokens[4]
                        val mapPath = tokens[5]
                        if (mapInode == "0" || !mapPath.startsWith("/")) continue
                        // Get actual inode from filesystem
                        val statOut = safeShellExec("stat -c '%i' '${mapPath.replace("'", "'\\''")}' 2>/dev/null")?.trim()
                        // For example, maps inode 1234 against stat %i 5678 gives a FAIL. A null
                        // stat result is not reported.
                        if (statOut != null && statOut != mapInode) {
                            items.add(DetectionItem(
                                item = "GPU库inode异常[$marker]",
                                status = DetectionStatus.FAIL,
                                description = "maps inode=$mapInode vs 磁盘inode=$statOut，文件可能被替换",
                                severity = Severity.HIGH
                            ))
                        }
                    } catch (ignored: Throwable) {}
                }
            }
        } catch (ignored: Throwable) {}

        // GPU path keywords on overlay/tmpfs/bind mounts
        try {
            // The patterns overlap, since "egl" also matches every "lib64/egl" line. One mount
            // line can therefore produce one WARNING per matching pattern.
            val gpuLibPatterns = listOf("egl", "vulkan", "hw/vulkan", "lib64/egl", "lib/egl")
            for (pattern in gpuLibPatterns) {
                val mdLines = mountInfo.lines()
                    .filter { it.contains(pattern) }
                    .filter { it.contains("overlay") || it.contains("tmpfs") || it.contains("bind") }
                if (mdLines.isNotEmpty()) {
                    items.add(DetectionItem(
                        item = "mountinfo GPU关键词[$pattern]",
                        status = DetectionStatus.WARNING,
                        description = "mountinfo中发现${pattern}相关的overlay/tmpfs/bind挂载: ${mdLines.size}条",
                        severity = Severity.MEDIUM
                    ))
                }
            }
        } catch (ignored: Throwable) {}

        // GPU lib path origin detection — check if EGL/VK libs come from suspicious directories
        try {
            // A line counts when it mentions egl or vulkan together with /data/, /dev/ or /cache/.
            // At most three lines are listed, each shown as the text after its last space.
            val suspiciousGpuPaths = maps.lines()
                .filter { (it.contains("egl") || it.contains("vulkan")) &&
                         (it.contains("/data/") || it.contains("/dev/") || it.contains("/cache/")) }
                .take(3)
            if (suspiciousGpuPaths.isNotEmpty()) {
                items.add(DetectionItem(
                    item = "GPU库异常路径来源",
                    status = DetectionStatus.FAIL,
                    description = "GPU库映射来自非标准路径: ${suspiciousGpuPaths.map { it.trim().substringAfterLast(" ") }.joinToString(", ")}",
                    severity = Severity.HIGH
                ))
            }
        } catch (ignored: Throwable) {}

        // mountinfo vs native mountinfo comparison for GPU paths
        try {
            val javaMountInfo = scanContext.mountInfo
            val nativeMountInfo = scanContext.nativeMountInfo
            // This comparison runs only when both mount texts are non-empty.
            if (javaMountInfo.isNotEmpty() && nativeMountInfo.isNotEmpty()) {
                val javaGpu = javaMountInfo.lines()
                    .filter { it.contains("egl") || it.contains("vulkan") }
                    .toSet()
                val nativeGpu = nativeMountInfo.lines()
                    .filter { it.contains("egl") || it.contains("vulkan") }
                    .toSet()
                // This keeps lines present only in the native text. It compares exact whole lines,
                // and Java-only lines are not reported.
                val diff = nativeGpu - javaGpu
                if (diff.isNotEmpty()) {
                    items.add(DetectionItem(
                        item = "GPU挂载Java/Native差异",
                        status = DetectionStatus.FAIL,
                        description = "Native层额外发现${diff.size}条GPU相关挂载（可能被隐藏）",
                        severity = Severity.HIGH
                    ))
                }
            }
        } catch (ignored: Throwable) {}

        // The PASS item covers only the GPU path lines, so it is dropped once a later check has
        // added a WARNING or FAIL.
        if (items.any { it.status != DetectionStatus.PASS }) items.removeAll { it.status == DetectionStatus.PASS }
        // After the PASS removal, the list holds either only the single PASS item or only WARNING
        // and FAIL items.
        DetectorResult.Success(items)
        } catch (e: Throwable) {
            // A throwable outside the inner try blocks discards every item gathered so far and
            // returns an empty Success.
            DetectorResult.Success(emptyList())
        }
    }
}

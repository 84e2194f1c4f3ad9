/*
 * Checks the device for leftovers of Scene/OMArea tooling and reports each hit as a DetectionItem.
 * detect walks five fixed lists in order: critical files, package names, directories, system
 * properties and process names. Each hit adds a parent item and, where a listing is possible, one
 * child item per listed entry. Critical files give FAIL with CRITICAL severity, and every other
 * hit gives WARNING with MEDIUM. Any Throwable throws away the partial list and returns Success
 * with no items, so a failing probe looks the same as a clean device.
 */
package com.torsatec.detectors.residue

import android.content.Context
import android.content.pm.PackageManager

import com.torsatec.core.NativeBridge
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.shellFileExists
import com.torsatec.util.shellListFiles
import com.torsatec.util.safeGetProp

class SceneTraceDetector : IDetector {
    override val id = "scene_traces"
    override val name = "Scene痕迹检测"
    override val category = DetectorCategory.APP
    override val priority = 127

    /**
     * A path here counts as a critical finding just by existing. This list is checked first, so
     * its items lead the result.
     */
    private val criticalFiles = listOf(
        "/data/scene.ko", "/data/omarea.ko", "/data/vtools.ko",
        "/system/lib/modules/scene.ko", "/vendor/lib/modules/scene.ko",
        "/data/scene/config.cfg", "/data/scene/performance.cfg",
        "/data/scene/power.cfg", "/data/scene/game.cfg",
        "/data/omarea/config.ini", "/data/vtools/config.ini",
        "/dev/memcg/scene_idle"
    )

    /**
     * Each package is probed both by an installed-package lookup and by its external Android/data
     * directory.
     */
    private val scenePackages = listOf(
        "com.omarea.vm", "com.omarea.scene", "com.omarea.store",
        "com.omarea.toolkit", "com.omarea.installer", "com.omarea.xtask",
        "com.omarea.heart", "com.omarea.ifw", "com.omarea.perf",
        "com.omarea.boot", "com.omarea.monitor", "com.omarea.adj",
        "com.omarea.cpu", "com.omarea.gpu", "com.omarea.thermal",
        "com.omarea.io", "com.omarea.net", "com.omarea.vtools",
        "com.omarea.pro", "com.scene.manager", "com.scene.assistant"
    )

    /**
     * These directories are probed the same way as criticalFiles but reported at WARNING/MEDIUM.
     */
    private val sceneDirsHigh = listOf(
        "/data/scene", "/data/Scene", "/data/omarea", "/data/vtools",
        "/data/Scene5", "/data/Scene6", "/data/vm",
        "/storage/emulated/0/Scene", "/storage/emulated/0/omarea",
        "/storage/emulated/0/vtools",
        "/storage/emulated/0/Android/data/com.omarea.vm",
        "/storage/emulated/0/Android/data/com.omarea.scene"
    )

    /**
     * A property counts when either the Java read or the native read gives a non-blank value.
     */
    private val sceneProps = listOf(
        "persist.scene", "persist.omarea", "persist.vtools",
        "persist.scene.adj", "persist.scene.perf",
        "persist.scene.thermal", "persist.scene.io",
        "persist.scene.gpu", "persist.scene.cpu",
        "persist.omarea.vm"
    )

    /**
     * Delegates with ScanContext.createSafe(), so the process check runs against whatever psOutput
     * that context holds.
     */
    override suspend fun detect(context: Context): DetectorResult = detect(context, ScanContext.createSafe())

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            for (path in criticalFiles) {
                // Three probes are OR'd together, and the shell check is only tried for paths
                // under /storage/emulated/. For "/data/scene.ko" only safeFileExists and
                // NativeBridge.safeAccessCheck are consulted.
                if (safeFileExists(path) || (path.startsWith("/storage/emulated/") && shellFileExists(path)) || NativeBridge.safeAccessCheck(path)) {
                    // When the listing comes back empty, the detail leaves out the contents part
                    // and no child items are added.
                    val contents = shellListFiles(path)
                    val detail = if (contents.isNotEmpty()) "发现Scene/OMArea关键文件: $path，内容: ${contents.joinToString(", ")}" else "发现Scene/OMArea关键文件: $path"
                    // The title uses only the last path segment, so both modules/scene.ko paths
                    // show as "scene.ko". The full path stays in the detail.
                    items.add(DetectionItem("Scene关键文件: ${path.substringAfterLast("/")}", DetectionStatus.FAIL, detail, Severity.CRITICAL))
                    for (line in contents) {
                        items.add(DetectionItem("Scene关键文件内容: $line", DetectionStatus.FAIL, "在${path}中发现: $line", Severity.CRITICAL))
                    }
                }
            }

            for (pkg in scenePackages) {
                var packageFound = false
                // NameNotFoundException means the package is not installed. Any other exception
                // reaches the outer catch and empties the whole result.
                try { context.packageManager.getPackageInfo(pkg, 0); packageFound = true } catch (_: PackageManager.NameNotFoundException) {}
                val dataPath = "/storage/emulated/0/Android/data/$pkg"
                // The leftover data directory counts even when the package lookup failed.
                if (safeFileExists(dataPath) || shellFileExists(dataPath)) packageFound = true
                if (packageFound) {
                    val dataContent = shellListFiles(dataPath)
                    val detail = if (dataContent.isNotEmpty()) "发现Scene/OMArea相关应用: $pkg，数据目录内容: ${dataContent.joinToString(", ")}" else "发现Scene/OMArea相关应用: $pkg"
                    items.add(DetectionItem("Scene相关包名: $pkg", DetectionStatus.WARNING, detail, Severity.MEDIUM))
                    for (line in dataContent) {
                        items.add(DetectionItem("Scene数据文件: $line", DetectionStatus.WARNING, "在${dataPath}中发现: $line", Severity.MEDIUM))
                    }
                }
            }

            for (path in sceneDirsHigh) {
                if (safeFileExists(path) || (path.startsWith("/storage/emulated/") && shellFileExists(path)) || NativeBridge.safeAccessCheck(path)) {
                    val contents = shellListFiles(path)
                    val detail = if (contents.isNotEmpty()) "发现Scene/OMArea相关目录: $path，内容: ${contents.joinToString(", ")}" else "发现Scene/OMArea相关目录: $path"
                    items.add(DetectionItem("Scene目录: ${path.substringAfterLast("/")}", DetectionStatus.WARNING, detail, Severity.MEDIUM))
                    for (line in contents) {
                        items.add(DetectionItem("Scene目录文件: $line", DetectionStatus.WARNING, "在${path}中发现: $line", Severity.MEDIUM))
                    }
                }
            }

            for (prop in sceneProps) {
                val javaValue = safeGetProp(prop)
                val nativeValue = NativeBridge.safeReadProperty(prop)
                if (!javaValue.isNullOrBlank() || !nativeValue.isNullOrBlank()) {
                    // The elvis chain keeps javaValue whenever it is non-null, even if blank, and
                    // uses nativeValue only when javaValue is null.
                    val value = javaValue ?: nativeValue ?: ""
                    items.add(DetectionItem("Scene属性: $prop", DetectionStatus.WARNING, "发现Scene相关属性: $prop=$value", Severity.MEDIUM))
                }
            }

            val sceneProcesses = listOf("com.omarea", "com.scene")
            for (proc in sceneProcesses) {
                // This is a substring match on the whole ps output, so "com.omarea" reports once
                // no matter how many omarea processes run.
                if (scanContext.psOutput.contains(proc)) {
                    items.add(DetectionItem("Scene进程: $proc", DetectionStatus.WARNING, "发现Scene/OMArea相关进程: $proc", Severity.MEDIUM))
                }
            }

            DetectorResult.Success(items)
        } catch (_: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

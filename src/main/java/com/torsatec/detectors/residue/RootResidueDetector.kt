/*
 * Looks for leftover files at a fixed list of paths and for external data and obb folders of the
 * packages it lists, and turns each hit into DetectionItems. detect runs in passes that share one
 * set, foundPaths, so a path is reported once. The first pass probes each residue path with
 * safeFileExists. The second pass retries only the misses with NativeBridge.safeAccessCheck. Each
 * found path then yields a FAIL item, plus one for every listed entry. Finally, both package lists
 * are probed with all three checks and yield MEDIUM WARNING items. Any throwable collapses the
 * whole result to an empty Success.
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
import com.torsatec.util.shellFileExists
import com.torsatec.util.shellListFiles

class RootResidueDetector : IDetector {

    override val id = "root_residue"
    override val name = "通用Root残留检测"
    override val category = DetectorCategory.APP
    override val priority = 128

    /**
     * The list mixes directories, which end in a slash, with single files. Only entries under
     * /storage/emulated/ get the shell fallback, so "/sdcard/elgg/" is checked only by
     * safeFileExists and safeAccessCheck.
     */
    private val residuePaths = listOf(
        "/data/local/stryker/",
        "/data/system/AppRetention",
        "/data/local/MIO",
        "/data/DNA",
        "/data/local/luckys",
        "/storage/emulated/0/Download/advanced/",
        "/storage/emulated/0/Documents/advanced/",
        "/data/system/NoActive/",
        "/data/system/Freezer/",
        "/storage/emulated/0/Android/naki/",
        "/data/swap_config.conf",
        "/dev/cpuset/AppOpt/",
        "/storage/emulated/0/Android/Clash/",
        "/storage/emulated/0/Android/Yume-Yunyun/",
        "/data/encore/custom_default_cpu_gov",
        "/data/encore/default_cpu_gov",
        "/storage/emulated/elgg/",
        "/sdcard/elgg/",
        "/data/system/junge/",
        "/data/nh/",
        "/data/nh2/",
        "/data/nh3/",
        "/data/nh4/",
        "/data/nh5/",
        "/data/nh6/",
        "/data/nh.ko",
        "/data/gamepad_driver.so",
        "/data/local/tmp/gamepad_driver.so",
        "/system/lib/hid/gamepad_driver.so",
        "/data/.gamepad_driver_installed",
        "/data/system/liborangeinit.so",
        "/data/system/xydriver.ko",
        "/data/BingPUBG/",
        "/data/BingHPJY/",
        "/dev/Bing/",
        "/data/单发枪配置.txt",
        "/data/local/tmp/单发枪配置.txt",
        "/data/A内核.ini",
        "/data/物资.txt",
        "/data/HPX/",
        "/data/HPY/",
        "/data/system/HPX/",
        "/data/system/HPY/",
        "/storage/emulated/0/落叶配置/",
        "/storage/emulated/0/BY物资/",
        "/storage/emulated/legacy/Android/data/com.apocalua.run/",
        "/dev/scene",
        "/dev/cpuset/scene-daemon",
        "/dev/memcg/scene_active",
        // Vysor/AnyDesk/RustDesk 远程控制残留
        "/storage/emulated/0/.anydesk",
        "/storage/emulated/0/anydesk",
        "/storage/emulated/0/.rustdesk",
        "/storage/emulated/0/rustdesk",
        "/storage/emulated/0/.vysor",
        "/storage/emulated/0/Vysor"
    )

    /**
     * These packages are probed under Android/data. Eight of them also appear in the obb list, so
     * one package can be reported twice, under different item names.
     */
    private val detectorDataPackages = listOf(
        "me.garfieldhan.holmes",
        "com.zhenxi.hunter",
        "icu.nullptr.nativetest",
        "icu.nullptr.applistdetector",
        "com.byxiaorun.detector",
        "com.OrangeEnvironment.Detector",
        "rikka.safetynetchecker",
        "com.scottyab.rootbeer",
        "com.jrummyapps.rootchecker",
        "com.reveny.nativechecker",
        "io.github.huskydg.memorydetector",
        "com.Longze.detector.pro2",
        "com.android.nativetest"
    )

    /**
     * These packages are probed under Android/obb with the same three checks as the data list.
     */
    private val detectorObbPackages = listOf(
        "io.github.vvb2060.mahoshojo",
        "icu.nullptr.applistdetector",
        "icu.nullptr.nativetest",
        "com.byxiaorun.detector",
        "io.github.huskydg.memorydetector",
        "com.OrangeEnvironment.Detector",
        "com.Longze.detector.pro2",
        "rikka.safetynetchecker",
        "io.github.vvb2060.keyattestation",
        "com.android.nativetest"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            // mutableSetOf keeps insertion order. Items therefore list first-pass hits in
            // residuePaths order, followed by second-pass hits.
            val foundPaths = mutableSetOf<String>()

            for (path in residuePaths) {
                // The shell check is reached only when safeFileExists fails and the path lies
                // under /storage/emulated/.
                val exists = safeFileExists(path) || (
                    path.startsWith("/storage/emulated/") &&
                    shellFileExists(path)
                )
                if (exists) {
                    foundPaths.add(path)
                }
            }

            for (path in residuePaths) {
                // Only first-pass misses are retried, so the native check never runs for a path
                // already found.
                if (path !in foundPaths) {
                    if (NativeBridge.safeAccessCheck(path) ||
                        (path.startsWith("/storage/emulated/") && shellFileExists(path))) {
                        foundPaths.add(path)
                    }
                }
            }

            for (path in foundPaths) {
                // The first matching branch wins. Only ".ko" files and "/dev/" paths are CRITICAL,
                // and every other path ends up HIGH. For example, "/dev/scene" is CRITICAL, while
                // "/data/A内核.ini" is HIGH.
                val severity = when {
                    path.endsWith(".ko") -> Severity.CRITICAL
                    path.startsWith("/dev/") -> Severity.CRITICAL
                    path.endsWith(".so") -> Severity.HIGH
                    path.contains("配置") || path.contains("物资") ||
                        path.contains(".ini") || path.contains(".txt") -> Severity.HIGH
                    path.contains("gamepad") || path.contains("driver") -> Severity.HIGH
                    else -> Severity.HIGH
                }

                // The listing runs for every found path, including plain files. Its result feeds
                // both the summary description and the per-entry items.
                val files = shellListFiles(path)
                val desc = if (files.isNotEmpty()) {
                    "发现Root残留路径: $path，内容: ${files.joinToString(", ")}"
                } else {
                    "发现Root残留路径: $path"
                }

                // The name uses the last path segment. For a slash-ended directory such as
                // "/data/nh/" that segment is empty, so the full path is shown instead.
                items.add(
                    DetectionItem(
                        name = "Root残留路径: ${path.substringAfterLast("/").ifEmpty { path }}",
                        status = DetectionStatus.FAIL,
                        description = desc,
                        severity = severity
                    )
                )

                if (files.isNotEmpty()) {
                    for (file in files) {
                        // trimEnd prevents a doubled slash: "/data/nh/" plus entry "a" becomes
                        // "/data/nh/a".
                        val fullPath = "${path.trimEnd('/')}/$file"
                        // Among listed entries, only names ending in ".ko" are CRITICAL; all
                        // others are HIGH.
                        val fileSeverity = when {
                            file.endsWith(".ko") -> Severity.CRITICAL
                            file.endsWith(".so") -> Severity.HIGH
                            file.contains("配置") || file.contains("物资") ||
                                file.contains(".ini") || file.contains(".txt") -> Severity.HIGH
                            else -> Severity.HIGH
                        }

                        items.add(
                            DetectionItem(
                                name = "Root残留文件: $file",
                                status = DetectionStatus.FAIL,
                                description = "在${path}中发现残留文件: $fullPath",
                                severity = fileSeverity
                            )
                        )
                    }
                }
            }

            for (pkg in detectorDataPackages) {
                val dataPath = "/storage/emulated/0/Android/data/$pkg"
                // All three probes apply here with no path restriction. Because of `||`, later
                // probes run only after earlier ones return false.
                val exists = safeFileExists(dataPath) || shellFileExists(dataPath) ||
                    NativeBridge.safeAccessCheck(dataPath)
                if (exists) {
                    val files = shellListFiles(dataPath)
                    val desc = if (files.isNotEmpty()) {
                        "发现检测类App外部数据目录: $dataPath，内容: ${files.joinToString(", ")}"
                    } else {
                        "发现检测类App外部数据目录: $dataPath"
                    }

                    // These hits are WARNING with MEDIUM severity, a lower level than the FAIL
                    // items for residue paths.
                    items.add(
                        DetectionItem(
                            name = "检测类App数据残留: $pkg",
                            status = DetectionStatus.WARNING,
                            description = desc,
                            severity = Severity.MEDIUM
                        )
                    )

                    for (file in files) {
                        items.add(
                            DetectionItem(
                                name = "检测类App数据文件: $file",
                                status = DetectionStatus.WARNING,
                                description = "在${dataPath}中发现: $file",
                                severity = Severity.MEDIUM
                            )
                        )
                    }
                }
            }

            for (pkg in detectorObbPackages) {
                // A package in both lists is probed again under obb and gets a separate item if
                // found.
                val obbPath = "/storage/emulated/0/Android/obb/$pkg"
                val exists = safeFileExists(obbPath) || shellFileExists(obbPath) ||
                    NativeBridge.safeAccessCheck(obbPath)
                if (exists) {
                    val files = shellListFiles(obbPath)
                    val desc = if (files.isNotEmpty()) {
                        "发现检测类App OBB目录: $obbPath，内容: ${files.joinToString(", ")}"
                    } else {
                        "发现检测类App OBB目录: $obbPath"
                    }

                    items.add(
                        DetectionItem(
                            name = "检测类App OBB残留: $pkg",
                            status = DetectionStatus.WARNING,
                            description = desc,
                            severity = Severity.MEDIUM
                        )
                    )

                    for (file in files) {
                        items.add(
                            DetectionItem(
                                name = "检测类App OBB文件: $file",
                                status = DetectionStatus.WARNING,
                                description = "在${obbPath}中发现: $file",
                                severity = Severity.MEDIUM
                            )
                        )
                    }
                }
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // A throw in any pass discards every item gathered so far, including earlier hits.
            DetectorResult.Success(emptyList())
        }
    }
}

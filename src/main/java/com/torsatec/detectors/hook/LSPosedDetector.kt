/*
 * Runs ten independent checks for LSPosed and related hook frameworks: installed packages, data
 * directories, the lspd process, XposedBridge and lsplant mappings, dex2oat flags in odex/vdex
 * files, shared-storage log files, system properties, and writable-executable anonymous mappings.
 * Process and map text come from the ScanContext; the one-argument detect substitutes
 * ScanContext.createSafe(). Each check sits in its own try block, so a failure drops only that
 * check's items, and a throw that escapes becomes an empty Success. The assembled result is always
 * passed through DetectionGuardV2.enhanceLsposed with the context and scan context before being
 * returned.
 */
package com.torsatec.detectors.hook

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
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeGetProp
import com.torsatec.util.safeShellExec
import java.io.File

/**
 * LSPosed / LSP Hook 框架检测器。
 * 通过多种方式检测 LSPosed / LSP Hook 框架是否存在。
 */
class LSPosedDetector : IDetector {

    override val id = "lsposed"
    override val name = "LSPosed/LSP Hook检测"
    override val category = DetectorCategory.HOOK
    override val priority = 22

    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        // The list is built as a try expression so that even the fallback empty Success still goes
        // through enhanceLsposed at the end.
        val result: DetectorResult = try {
            val items = mutableListOf<DetectionItem>()

            // 1. 检查 LSPosed 相关包名
            try {
                val packageManager: PackageManager = context.packageManager
                val lsposedPackages = listOf(
                    "org.lsposed.manager",
                    "org.lsposed.lspd",
                    "org.lsposed.lspatch",
                    "org.lsposed.dirtysepolicy",
                    "com.jingmatrix.vector"
                )
                // Each listed package yields at most one item. It is FAIL if getPackageInfo
                // returns and PASS on NameNotFoundException. If anything else is thrown, the
                // package adds nothing and the loop moves on to the next name.
                for (pkgName in lsposedPackages) {
                    try {
                        packageManager.getPackageInfo(pkgName, 0)
                        items.add(DetectionItem(
                            "LSPosed包名[${pkgName}]",
                            DetectionStatus.FAIL,
                            "发现已安装包: $pkgName",
                            Severity.CRITICAL
                        ))
                    } catch (e: PackageManager.NameNotFoundException) {
                        items.add(DetectionItem(
                            "LSPosed包名[${pkgName}]",
                            DetectionStatus.PASS,
                            "未安装包: $pkgName",
                            Severity.LOW
                        ))
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 2. 检查 LSPosed 目录
            try {
                val lsposedPaths = listOf(
                    "/data/data/org.lsposed.lspd/"
                )
                // The break means only the first existing path produces a FAIL. With no hit, the
                // PASS item names lsposedPaths[0], so the list has to stay non-empty or the index
                // throws and this check adds nothing.
                var lsposedDirFound = false
                for (path in lsposedPaths) {
                    if (safeFileExists(path)) {
                        lsposedDirFound = true
                        items.add(DetectionItem(
                            "LSPosed目录[${path}]",
                            DetectionStatus.FAIL,
                            "发现目录: $path",
                            Severity.CRITICAL
                        ))
                        break
                    }
                }
                if (!lsposedDirFound) {
                    items.add(DetectionItem(
                        "LSPosed目录[${lsposedPaths[0]}]",
                        DetectionStatus.PASS,
                        "未发现目录: ${lsposedPaths[0]}",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 3. 检查 lspd 守护进程（按空白分隔的字段精确匹配命令名）
            try {
                val psOutput = scanContext.psOutput
                val psLines = psOutput.lines()
                var lspdFound = false
                for (line in psLines) {
                    // Each line is trimmed and split on whitespace, and every field is compared
                    // whole. A field "lspd" or "/system/bin/lspd" matches, while "lspd_helper" or
                    // "mylspd" does not. An empty line splits to a single empty field and never
                    // matches.
                    val parts = line.trim().split(Regex("\\s+"))
                    for (part in parts) {
                        if (part == "lspd" || part.endsWith("/lspd")) {
                            lspdFound = true
                            break
                        }
                    }
                    // Leaves the outer loop once the inner loop has found a match, so at most one
                    // lspd item is ever added.
                    if (lspdFound) break
                }
                if (lspdFound) {
                    items.add(DetectionItem(
                        "lspd进程",
                        DetectionStatus.FAIL,
                        "发现LSPosed守护进程lspd",
                        Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        "lspd进程",
                        DetectionStatus.PASS,
                        "未发现lspd进程",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 4. 检查内存映射中的 XposedBridge
            try {
                val mapsContent = scanContext.maps
                // The match is case-sensitive, and the reported number is the count of matching
                // lines, not of occurrences.
                val xposedMaps = mapsContent.lines().filter { line ->
                    line.contains("XposedBridge")
                }
                if (xposedMaps.isNotEmpty()) {
                    items.add(DetectionItem(
                        "XposedBridge内存映射",
                        DetectionStatus.FAIL,
                        "maps中发现${xposedMaps.size}条XposedBridge相关映射",
                        Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        "XposedBridge内存映射",
                        DetectionStatus.PASS,
                        "maps中未发现XposedBridge映射",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 5. 检查LSPlant运行时特征
            try {
                val mapsContent = scanContext.maps
                // Only lowercase "lsplant" matches. A hit is reported as HIGH, one level below the
                // CRITICAL used for XposedBridge.
                val lsplantMaps = mapsContent.lines().filter { line ->
                    line.contains("lsplant")
                }
                if (lsplantMaps.isNotEmpty()) {
                    items.add(DetectionItem(
                        "LSPlant内存映射",
                        DetectionStatus.FAIL,
                        "maps中发现${lsplantMaps.size}条LSPlant相关映射",
                        Severity.HIGH
                    ))
                } else {
                    items.add(DetectionItem(
                        "LSPlant内存映射",
                        DetectionStatus.PASS,
                        "maps中未发现LSPlant映射",
                        Severity.LOW
                    ))
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 6. dex2oat 参数检测（在应用的 odex/vdex 文件中查找特定编译参数）
            try {
                val odexPaths = listOf(
                    "/data/dalvik-cache/arm64",
                    "/data/dalvik-cache/arm"
                )
                // Missing directories are skipped. listFiles() returns null when the path is not a
                // readable directory, which becomes an empty list. At most three matching files
                // per directory are examined.
                for (basePath in odexPaths) {
                    try {
                        val dir = File(basePath)
                        if (dir.exists()) {
                            // 查找应用相关的odex文件
                            val appOdex = dir.listFiles()?.filter { file ->
                                file.name.contains(context.packageName) &&
                                        (file.name.endsWith(".odex") || file.name.endsWith(".vdex"))
                            } ?: emptyList()

                            for (odexFile in appOdex.take(3)) {
                                try {
                                    // 通过strings读取odex文件中的前20条字符串
                                    val stringsOutput = safeShellExec("strings ${odexFile.absolutePath} 2>/dev/null | head -20")
                                    // The `== true` comparison makes a null shell output count as
                                    // no match.
                                    if (stringsOutput?.contains("--inline-max-code-units=0") == true) {
                                        items.add(DetectionItem(
                                            "dex2oat参数检测",
                                            DetectionStatus.FAIL,
                                            "odex文件含LSP编译参数: ${odexFile.name}",
                                            Severity.HIGH
                                        ))
                                    }
                                } catch (_: Throwable) {}
                            }
                        }
                    } catch (_: Throwable) {}
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 7. LSP日志文件检测
            try {
                // Only files that exist add items. Absent logs produce no PASS entry, so the
                // number of items from this check varies from 0 to 5.
                val lspLogPaths = listOf(
                    "/sdcard/lspd.log",
                    "/sdcard/lsposed.log",
                    "/sdcard/Download/lspd.log",
                    "/sdcard/edxp.log",
                    "/sdcard/taichi.log"
                )
                for (logPath in lspLogPaths) {
                    if (safeFileExists(logPath)) {
                        items.add(DetectionItem(
                            "LSP日志[${logPath}]",
                            DetectionStatus.FAIL,
                            "发现LSP日志文件: $logPath",
                            Severity.HIGH
                        ))
                    }
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 8. LSP 相关属性检测
            try {
                val lspProps = listOf(
                    "dalvik.vm.zygote.canary",
                    "persist.lsposed.verbose",
                    "persist.lspd.verbose",
                    "lsposed.version",
                    "lspd.version",
                    "ro.dalvik.vm.native.bridge"
                )
                for (propName in lspProps) {
                    val propValue = safeGetProp(propName)
                    // Each property is read twice. An empty native value becomes null, and the
                    // native read is used only when safeGetProp returns null. A non-null empty
                    // string from safeGetProp is therefore kept as the effective value.
                    val ndkValue = NativeBridge.safeReadProperty(propName).takeIf { it.isNotEmpty() }
                    val effectiveValue = propValue ?: ndkValue
                    // For the listed LSP properties, any non-null value adds a WARNING.
                    // ro.dalvik.vm.native.bridge is flagged only when its value is non-empty and
                    // not "0". For example, "0" or "" adds nothing, while any other string adds a
                    // MEDIUM warning.
                    if (effectiveValue != null && (propName != "ro.dalvik.vm.native.bridge" || (effectiveValue != "0" && effectiveValue.isNotEmpty()))) {
                        items.add(DetectionItem(
                            "LSP属性[${propName}]",
                            DetectionStatus.WARNING,
                            "发现LSP相关属性: $propName=$effectiveValue",
                            Severity.MEDIUM
                        ))
                    }
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 9. /data/data/ 下的LSPosed相关目录
            try {
                // The lspd path here differs from check 2's only by the trailing slash. When both
                // existence calls succeed, two CRITICAL items are reported for the same directory.
                val additionalLsPaths = listOf(
                    "/data/data/org.lsposed.manager" to "LSPosed Manager数据目录",
                    "/data/data/org.lsposed.lspd" to "LSPosed lspd数据目录"
                )
                for ((path, description) in additionalLsPaths) {
                    if (safeFileExists(path)) {
                        items.add(DetectionItem(
                            "/data/data目录[${description}]",
                            DetectionStatus.FAIL,
                            "发现${description}: $path",
                            Severity.CRITICAL
                        ))
                    }
                }
            } catch (e: Throwable) {
                // ignore
            }

            // 10. ArtMethod入口点异常检测
            // 先按关键字查找 Hook 相关映射，否则在已加载 libart 时查找匿名的可写可执行映射
            try {
                val mapsContent = scanContext.maps
                // These libart/libartbase lines are never reported themselves; they only decide
                // whether the anonymous-mapping fallback runs.
                val artMaps = mapsContent.lines().filter { line ->
                    val lower = line.lowercase()
                    (lower.contains("libart.so") || lower.contains("libartbase.so"))
                }
                val suspiciousArtMaps = mapsContent.lines().filter { line ->
                    val lower = line.lowercase()
                    // ArtMethod Hook 相关的映射名关键字
                    lower.contains("art_method") ||
                    lower.contains("entrypoint_patch") ||
                    lower.contains("lsp_trampoline") ||
                    lower.contains("hook_art")
                }
                // A keyword hit takes precedence. The permission scan runs only when no keyword
                // line exists and libart or libartbase is mapped.
                if (suspiciousArtMaps.isNotEmpty()) {
                    items.add(DetectionItem(
                        "ArtMethod入口点异常",
                        DetectionStatus.WARNING,
                        "maps中发现${suspiciousArtMaps.size}条ArtMethod Hook相关映射，可能存在LSPosed入口点替换",
                        Severity.MEDIUM
                    ))
                } else if (artMaps.isNotEmpty()) {
                    // 检查 maps 中是否存在同时可写可执行的匿名映射
                    val maps = mapsContent.lines()
                    var anomalyFound = false
                    // Scans every maps line, wherever it sits relative to libart, and stops at the
                    // first line whose permission field holds both w and x and that has no path.
                    // In the maps layout "address perms offset dev inode path", "7f00-7f10 rwxp
                    // 00000000 00:00 0" splits into 5 parts and is flagged.
                    for (i in maps.indices) {
                        val line = maps[i].trim()
                        val parts = line.split(Regex("\\s+"))
                        if (parts.size >= 2) {
                            val perms = parts[1]
                            // 权限同时含 w 和 x
                            if (perms.contains("x") && perms.contains("w")) {
                                // 检查是否为匿名映射（路径字段缺失或为空）
                                if (parts.size < 6 || parts.last().isBlank() || parts.last() == "") {
                                    anomalyFound = true
                                    break
                                }
                            }
                        }
                    }
                    // Only an anomaly adds an item. Neither branch of check 10 ever emits a PASS
                    // entry.
                    if (anomalyFound) {
                        items.add(DetectionItem(
                            "ArtMethod入口点异常",
                            DetectionStatus.WARNING,
                            "libart.so映射附近发现可疑匿名可执行内存，可能存在入口点Hook",
                            Severity.MEDIUM
                        ))
                    }
                }
            } catch (e: Throwable) {
                // ignore
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }

        return DetectionGuardV2.enhanceLsposed(result, context, scanContext)
    }
}

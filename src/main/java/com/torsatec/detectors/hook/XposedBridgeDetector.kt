/*
 * Searches for Xposed-family hook frameworks through four independent checks: installed package
 * names queried through the package manager, two framework classes resolved by reflection, the
 * preloaded memory maps, and app data directories on disk. All checks add to one shared list. The
 * package, class and maps checks record both PASS and FAIL items, while the directory check only
 * records what it finds. Each check is wrapped separately, so a failure in one keeps earlier items
 * and lets later checks run. When every package lookup reports not found and nothing else matches,
 * a run gives 16 items: 13 package items, two class items and one maps item.
 */
package com.torsatec.detectors.hook

import android.content.Context
import android.content.pm.PackageManager
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists

/**
 * Xposed Bridge类检测器。
 * Detects XposedBridge classes and Xposed package names through multiple strategies.
 *
 * 支持ScanContext注入，maps内容取自预读上下文，其余检查直接访问系统。
 */
class XposedBridgeDetector : IDetector {

    override val id = "xposed_bridge"
    override val name = "Xposed Bridge类检测"
    override val category = DetectorCategory.HOOK
    override val priority: Int = 23

    /** 使用安全的默认扫描上下文执行检测 */
    override suspend fun detect(context: Context): DetectorResult =
        detect(context, ScanContext.createSafe())

    /**
     * 使用给定扫描上下文执行Xposed框架检测。
     *
     * @param context Android上下文
     * @param scanContext 预读取的扫描上下文数据
     * @return 检测结果
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        // The final return leaves detect straight from this inline block. Only an exception
        // escaping the strategy blocks reaches the fold, which then returns an empty Success.
        runCatching {
            val items = mutableListOf<DetectionItem>()

            // 策略1：检测Xposed相关包名是否存在
            // 通过PackageManager查询（非shell命令）
            runCatching {
                val pm = context.packageManager
                // 包名列表：包含EdXposed等变种包名
                val xposedPackages = listOf(
                    "de.robv.android.xposed.installer",
                    "org.meowcat.edxposed.manager",
                    "com.solohsu.android.edxp.manager",
                    "com.solohsu.xposed.manager",
                    "me.weishu.exp", "me.weishu.taichi",
                    "com.taichi.dreamland", "edxp.manager",
                    "com.saurik.substrate", "com.zachspong.modxposed",
                    "com.android.hook", "org.meowcat.telehook",
                    "io.github.libxposed"
                )
                // Each package gets its own guard, so one lookup error does not stop the rest of
                // the list.
                for (pkg in xposedPackages) {
                    runCatching {
                        // Flags 0 asks for no extra package details. Reaching the next line at all
                        // means the lookup succeeded for this package.
                        pm.getPackageInfo(pkg, 0)
                        items.add(DetectionItem(
                            name = "Xposed包名[$pkg]",
                            status = DetectionStatus.FAIL,
                            detail = "发现已安装包: $pkg",
                            severity = Severity.CRITICAL
                        ))
                    }.onFailure { e ->
                        if (e is PackageManager.NameNotFoundException) {
                            // Only NameNotFoundException yields PASS. Any other failure of
                            // getPackageInfo adds no item for that package, so the package item
                            // count can drop below 13.
                            items.add(DetectionItem(
                                name = "Xposed包名[$pkg]",
                                status = DetectionStatus.PASS,
                                detail = "未安装包: $pkg",
                                severity = Severity.LOW
                            ))
                        }
                    }
                }
            }

            // 策略2：通过反射检测Xposed类是否已加载（捕获Throwable）
            runCatching {
                // 检测XposedBridge类
                try {
                    // The two class lookups are independent, and each records its own PASS or
                    // FAIL, so the XposedBridge and XC_MethodHook items can disagree.
                    Class.forName("de.robv.android.xposed.XposedBridge")
                    items.add(DetectionItem(
                        name = "XposedBridge类",
                        status = DetectionStatus.FAIL,
                        detail = "XposedBridge类已加载到JVM中",
                        severity = Severity.CRITICAL
                    ))
                } catch (e: ClassNotFoundException) {
                    items.add(DetectionItem(
                        name = "XposedBridge类",
                        status = DetectionStatus.PASS,
                        detail = "XposedBridge类未加载",
                        severity = Severity.LOW
                    ))
                } catch (e: Throwable) {
                    // 其他异常视为未加载
                    items.add(DetectionItem(
                        name = "XposedBridge类",
                        status = DetectionStatus.PASS,
                        detail = "XposedBridge类检测异常，视为未加载",
                        severity = Severity.LOW
                    ))
                }
                // 二次验证：尝试加载XC_MethodHook类
                try {
                    Class.forName("de.robv.android.xposed.XC_MethodHook")
                    items.add(DetectionItem(
                        name = "XC_MethodHook类",
                        status = DetectionStatus.FAIL,
                        detail = "XC_MethodHook类已加载到JVM中",
                        severity = Severity.CRITICAL
                    ))
                } catch (e: ClassNotFoundException) {
                    items.add(DetectionItem(
                        name = "XC_MethodHook类",
                        status = DetectionStatus.PASS,
                        detail = "XC_MethodHook类未加载",
                        severity = Severity.LOW
                    ))
                } catch (e: Throwable) {
                    items.add(DetectionItem(
                        name = "XC_MethodHook类",
                        status = DetectionStatus.PASS,
                        detail = "XC_MethodHook类检测异常，视为未加载",
                        severity = Severity.LOW
                    ))
                }
            }

            // 策略3：从预读上下文检查内存映射中的xposed相关行
            // 使用预读上下文，避免重复IO
            runCatching {
                // This filter is case-sensitive on lowercase xposed. A line naming XposedBridge
                // with a capital X does not match, while a path holding edxposed does, because it
                // contains the lowercase substring.
                val xposedLines = scanContext.maps.lines().filter { it.contains("xposed") }
                if (xposedLines.isNotEmpty()) {
                    items.add(DetectionItem(
                        name = "Xposed内存映射",
                        status = DetectionStatus.FAIL,
                        detail = "maps中发现${xposedLines.size}条Xposed相关映射",
                        severity = Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "Xposed内存映射",
                        status = DetectionStatus.PASS,
                        detail = "maps中未发现Xposed相关映射",
                        severity = Severity.LOW
                    ))
                }
            }

                // 策略4：通过safeFileExists检查Xposed/SuperSU相关目录
                // 直接IO方式检查目录
                runCatching {
                    // Each pair maps a directory to a label that is used in both the item name and
                    // the detail text.
                    val xposedDirs = listOf(
                        "/data/data/de.robv.android.xposed.installer" to "Xposed Installer数据目录",
                        "/data/data/org.meowcat.edxposed.manager" to "EdXposed Manager数据目录",
                        "/data/data/com.saurik.substrate" to "Cydia Substrate数据目录",
                        "/data/data/com.swift.sandhook" to "SandHook数据目录",
                        "/data/data/eu.chainfire.supersu" to "SuperSU数据目录"
                    )
                    // Absent directories add nothing, so a clean result for this check shows up
                    // only as the lack of /data/data items.
                    for ((dir, label) in xposedDirs) {
                        if (safeFileExists(dir)) {
                            items.add(DetectionItem(
                                name = "/data/data目录[$label]",
                                status = DetectionStatus.FAIL,
                                detail = "发现$label: $dir",
                                severity = Severity.CRITICAL
                            ))
                        }
                    }
                }

            // Items come back in strategy order: packages, classes, maps, then any directories
            // found.
            return DetectorResult.Success(items)
        }.fold(
            onSuccess = { return it },
            onFailure = { return DetectorResult.Success(emptyList()) }
        )
    }
}

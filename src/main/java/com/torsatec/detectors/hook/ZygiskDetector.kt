/*
 * Looks for Zygisk traces through five guarded checks that share one item list. The checks cover
 * the preloaded memory maps, the ZYGISK environment variable, a system property, a daemon name in
 * process-list output, and the resolved targets of this process's open file descriptors. Every
 * check except the process check records a PASS or FAIL item, and the process check only adds an
 * item when the daemon is seen. The list becomes a base Success, or an empty Success if anything
 * escapes the checks. In both cases the base result is passed with both contexts to
 * DetectionGuardV2.enhanceZygisk, whose output is what detect returns.
 */
package com.torsatec.detectors.hook

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.util.safeGetProp
import com.torsatec.util.safeShellExec
import java.io.File

/**
 * Zygisk注入检测器，集成DetectionGuard防误报机制。
 * 检测Zygisk注入机制的痕迹。
 * Detects:
 * - /proc/self/maps中是否包含zygisk相关映射
 * - 环境变量ZYGISK
 * - Zygisk相关SystemProperties
 * - Zygisk守护进程
 * - /proc/self/fd可疑文件描述符
 *
 * 支持ScanContext注入，优先使用预读上下文，ps输出为空时回退到shell。
 * 集成DetectionGuard防误报。
 */
class ZygiskDetector : IDetector {

    override val id = "zygisk"
    override val name = "Zygisk注入检测"
    override val category = DetectorCategory.HOOK
    override val priority: Int = 20

    /** 使用安全的默认扫描上下文执行检测 */
    override suspend fun detect(context: Context): DetectorResult =
        detect(context, ScanContext.createSafe())

    /**
     * 使用给定扫描上下文执行Zygisk注入检测，集成DetectionGuard防误报。
     *
     * @param context Android上下文
     * @param scanContext 预读取的扫描上下文数据
     * @return 检测结果（已通过DetectionGuard增强）
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        // The result is captured here rather than returned from inside the block, because it still
        // has to go through the guard call at the end.
        val baseResult = runCatching {
            val items = mutableListOf<DetectionItem>()

            // 策略1：检查/proc/self/maps中zygisk相关映射（使用scanContext）
            runCatching {
                // A line matches on either substring. Both are case-sensitive, so text with an
                // uppercase Zygisk is not counted.
                val zygiskLines = scanContext.maps.lines().filter {
                    it.contains("zygisk") || it.contains("libzygisk")
                }
                if (zygiskLines.isNotEmpty()) {
                    items.add(DetectionItem(
                        name = "Zygisk内存映射",
                        status = DetectionStatus.FAIL,
                        detail = "maps中发现${zygiskLines.size}条Zygisk相关映射",
                        severity = Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "Zygisk内存映射",
                        status = DetectionStatus.PASS,
                        detail = "maps中未发现Zygisk相关映射",
                        severity = Severity.LOW
                    ))
                }
            }

            // 策略2：检查环境变量ZYGISK（系统调用，不走shell）
            runCatching {
                val zygiskEnv = System.getenv("ZYGISK")
                // A set but blank value, such as a single space, counts as absent. A real value is
                // copied into the detail text, with HIGH rather than CRITICAL severity.
                if (zygiskEnv != null && zygiskEnv.isNotBlank()) {
                    items.add(DetectionItem(
                        name = "ZYGISK环境变量",
                        status = DetectionStatus.FAIL,
                        detail = "发现ZYGISK环境变量=$zygiskEnv",
                        severity = Severity.HIGH
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "ZYGISK环境变量",
                        status = DetectionStatus.PASS,
                        detail = "未发现ZYGISK环境变量",
                        severity = Severity.LOW
                    ))
                }
            }

            // 策略3：检查SystemProperties中的Zygisk相关属性
            runCatching {
                // Same rule as the environment check: a null or blank property value gives PASS.
                val zygiskProp = safeGetProp("persist.magisk.zygisk")
                if (zygiskProp != null && zygiskProp.isNotBlank()) {
                    items.add(DetectionItem(
                        name = "Zygisk属性",
                        status = DetectionStatus.FAIL,
                        detail = "persist.magisk.zygisk=$zygiskProp",
                        severity = Severity.HIGH
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "Zygisk属性",
                        status = DetectionStatus.PASS,
                        detail = "未发现Zygisk属性",
                        severity = Severity.LOW
                    ))
                }
            }

            // 策略4：检查ps输出中zygiskd守护进程（优先使用scanContext），仅在发现时记录
            runCatching {
                // ifBlank falls back to running ps -A only when the preloaded output is empty or
                // whitespace. A null shell result becomes an empty string, which matches nothing.
                val psLines = scanContext.psOutput.ifBlank {
                    safeShellExec("ps -A") ?: ""
                }.lines()
                val hasZygiskd = psLines.any {
                    // Lowercasing each line makes this match case-insensitive, unlike the maps
                    // check above.
                    it.lowercase().contains("zygiskd")
                }
                if (hasZygiskd) {
                    items.add(DetectionItem(
                        name = "zygiskd进程",
                        status = DetectionStatus.FAIL,
                        detail = "发现Zygisk守护进程",
                        severity = Severity.CRITICAL
                    ))
                }
            }

            // 策略5：检查/proc/self/fd中是否有可疑的magisk/zygisk相关文件描述符（直接IO访问）
            runCatching {
                val fdDir = File("/proc/self/fd")
                val suspiciousFds = mutableListOf<String>()
                if (fdDir.exists() && fdDir.isDirectory) {
                    // If listFiles returns null, the list stays empty and the check gives PASS.
                    // Each fd is resolved in its own guard, so an unreadable entry is skipped
                    // without ending the loop.
                    fdDir.listFiles()?.forEach { fdFile ->
                        runCatching {
                            // canonicalPath follows the fd's symbolic link, so the test runs on
                            // the resolved target path rather than on the numeric fd name.
                            val linkTarget = fdFile.canonicalPath
                            if (linkTarget.contains("magisk") ||
                                linkTarget.contains("zygisk")) {
                                suspiciousFds.add(linkTarget)
                            }
                        }
                        // 忽略无法访问特定fd
                    }
                }
                // The FAIL detail reports only the count, so two matching targets give 2. The
                // paths themselves are not included in the item.
                if (suspiciousFds.isNotEmpty()) {
                    items.add(DetectionItem(
                        name = "fd泄漏检测",
                        status = DetectionStatus.FAIL,
                        detail = "发现${suspiciousFds.size}个Magisk/Zygisk相关fd泄漏",
                        severity = Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "fd泄漏检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现Magisk/Zygisk fd泄漏",
                        severity = Severity.LOW
                    ))
                }
            }

                DetectorResult.Success(items)
        }.getOrElse { DetectorResult.Success(emptyList()) }

        // 使用DetectionGuardV2增强Zygisk检测（传递scanContext），失败回退的结果同样经过增强
        return DetectionGuardV2.enhanceZygisk(baseResult, context, scanContext)
    }
}

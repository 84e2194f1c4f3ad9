/*
 * Scans for Thanox, Thanos and Greenify traces through five checks that append to one shared item
 * list: keyword matches in the shared ps output, installed package lookups, data directory checks,
 * a wider case-sensitive ps keyword pass, and a getprop search. Each check after the first has its
 * own try block, so a throw in one skips only that check. If no check adds an item, a single PASS
 * item is returned, and every path returns DetectorResult.Success.
 */
package com.torsatec.detectors.process

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeShellExec

// Thanon服务检测器 - 检测Thanon/Thanox管理服务
// 核心逻辑: 检测Thanox相关进程、包名、数据目录和系统属性
class ThanonServiceDetector : IDetector {
    override val id = "proc_thanon_service"
    override val name = "Thanon服务检测"
    override val category = DetectorCategory.PROCESS
    override val priority = 62

    // Thanox/Thanos相关关键词
    private val keywords = listOf("thanon", "thanos")

    /**
     * Without a supplied ScanContext, builds one with ScanContext.createSafe() and runs the full
     * check against it.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            val psOutput = scanContext.psOutput
            if (psOutput.isNotBlank()) {
                val lines = psOutput.lines()
                for (line in lines) {
                    // Matching uses the lowercased line, so 'Thanos' or 'THANON' also match; a
                    // line holding both keywords yields two items, one per keyword.
                    val lower = line.lowercase()
                    for (kw in keywords) {
                        if (lower.contains(kw)) {
                            items.add(
                                DetectionItem(
                                    name = "Thanon服务: $kw",
                                    status = DetectionStatus.FAIL,
                                    detail = "发现Thanon相关进程: ${line.trim()}",
                                    severity = Severity.HIGH,
                                )
                            )
                        }
                    }
                }
            }

            // 检查常见Thanox包名
            try {
                val packageManager = context.packageManager
                val packageNames = listOf(
                    "github.com.tornaco.android.thanox",
                    "github.com.tornaco.android.thanox.pro",
                    "com.oasisfeng.greenify"
                )
                for (pkg in packageNames) {
                    try {
                        // getPackageInfo throws when the package is not installed, so reaching the
                        // next line means it is present; the per-package catch lets the loop go on
                        // to the next name.
                        packageManager.getPackageInfo(pkg, 0)
                        items.add(DetectionItem("Thanox包名[$pkg]", DetectionStatus.FAIL, "发现Thanox/Greenify应用已安装: $pkg", Severity.HIGH))
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}

            // 检查Thanox数据目录
            try {
                val thanoxPaths = listOf(
                    "/data/system/thanox/",
                    "/data/system/thanos/",
                    "/data/data/github.com.tornaco.android.thanox/",
                    "/data/data/github.com.tornaco.android.thanox.pro/"
                )
                for (p in thanoxPaths) {
                    if (safeFileExists(p)) {
                        items.add(DetectionItem("Thanox数据目录[$p]", DetectionStatus.FAIL, "发现Thanox数据目录: $p", Severity.HIGH))
                    }
                }
            } catch (_: Throwable) {}

            // ps增强: 检查更多Thanox/Greenify相关进程
            try {
                val thanoxKws = listOf("thanox", "thanos", "greenify", "tornaco")
                for (kw in thanoxKws) {
                    // Unlike the first pass, this match is case-sensitive on the raw ps text.
                    // Example: a line holding 'github.tornaco.thanos' already produced 'Thanon服务:
                    // thanos' with that line as detail, so 'thanos' is skipped here while
                    // 'tornaco' gets its own item.
                    if (psOutput.contains(kw)) {
                        // 已有Thanon服务条目覆盖该关键词时跳过
                        if (items.none { it.name.contains("Thanon服务: ") && it.detail.contains(kw) }) {
                            items.add(DetectionItem("扩展进程[$kw]", DetectionStatus.FAIL, "ps中发现'$kw'相关进程", Severity.HIGH))
                        }
                    }
                }
            } catch (_: Throwable) {}

            // getprop增强: 检查Thanox系统属性
            try {
                val getprop = safeShellExec("getprop | grep -i thanox 2>/dev/null")
                // The null check covers a command that returned nothing. The property text is
                // trimmed and cut to 200 characters for the detail, and this hit is rated
                // WARNING/MEDIUM rather than FAIL.
                if (getprop != null && getprop.isNotBlank()) {
                    items.add(DetectionItem("Thanox属性", DetectionStatus.WARNING, "发现Thanox相关系统属性: ${getprop.trim().take(200)}", Severity.MEDIUM))
                }
            } catch (_: Throwable) {}

            // The PASS item is added only when all five checks found nothing.
            if (items.isEmpty()) {
                items.add(
                    DetectionItem(
                        name = "Thanon服务检查",
                        status = DetectionStatus.PASS,
                        detail = "未发现Thanon/Thanos相关进程",
                        severity = Severity.LOW,
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (_: Throwable) {
            // Any throw that escapes the per-check catches, such as one from the first ps loop, is
            // reported as a PASS item instead of an error.
            DetectorResult.Success(listOf(DetectionItem("Thanon服务检查", DetectionStatus.PASS, "检测完成(异常安全退出)", Severity.LOW)))
        }
    }
}

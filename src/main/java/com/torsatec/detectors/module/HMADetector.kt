/*
 * Cross-checks the last seven days of usage statistics against the installed-package list to spot
 * apps that have run but are not listed. The result is then handed to
 * DetectionGuardV2.enhanceHiddenApps, and its return value is what detect gives back. Both checks
 * add only WARNING items, so a clean or unreadable state yields an empty list.
 */
package com.torsatec.detectors.module

import android.app.usage.UsageStatsManager
import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.guard.DetectionGuardV2

/**
 * HMA 检测
 * 深度加固：通过 UsageStats 使用记录与当前 PackageManager 列表交叉校验，
 *          识别被隐藏但仍有运行痕迹的可疑应用
 */
class HMADetector : IDetector {
    override val id = "hma"
    override val name = "HideMyApplist检测"
    override val category = DetectorCategory.MODULE
    override val priority = 96

    override suspend fun detect(context: Context): DetectorResult {
        val result = try {

        val items = mutableListOf<DetectionItem>()

        // 深度检测：通过 UsageStats 与当前应用列表交叉校验
        try {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            if (usageStatsManager != null) {
                val endTime = System.currentTimeMillis()
                // Seven days in milliseconds is 604,800,000, which fits in an Int before it is
                // widened to Long in the subtraction.
                val beginTime = endTime - 7 * 24 * 60 * 60 * 1000 // 最近7天
                val stats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, beginTime, endTime)
                // A null or empty result skips both checks and leaves the item list empty.
                if (!stats.isNullOrEmpty()) {
                    val usedPackages = stats.map { it.packageName }.toSet()
                    val installedPackages = context.packageManager.getInstalledPackages(0)
                        .map { it.packageName }.toSet()

                    // 在 UsageStats 中有记录但当前不在已安装列表的应用
                    val ghostApps = usedPackages.filter { it !in installedPackages }
                    if (ghostApps.isNotEmpty()) {
                        items.add(DetectionItem("幽灵应用检测",
                            DetectionStatus.WARNING,
                            "使用统计中发现${ghostApps.size}个不在已安装列表中的应用，可能存在应用隐藏或伪装",
                            Severity.MEDIUM))
                    }

                    // 有使用记录的应用多于已安装列表且列表过短时，列表可能被过滤
                    if (usedPackages.size > installedPackages.size && installedPackages.size < 10) {
                        items.add(DetectionItem("应用列表隐藏检测",
                            DetectionStatus.WARNING,
                            "UsageStats有${usedPackages.size}个应用但PackageManager仅${installedPackages.size}个，列表可能被HMA隐藏",
                            Severity.HIGH))
                    }
                }
            }
        } catch (e: Throwable) {
            // 静默处理,不影响检测流程
        }

        DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
        // 交由 DetectionGuardV2 对隐藏应用检测结果做进一步增强
        return DetectionGuardV2.enhanceHiddenApps(result, context)
    }
}

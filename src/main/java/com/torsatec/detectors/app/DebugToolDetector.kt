/*
 * Looks up four fixed hook and instrumentation package names with getPackageInfo. It reports a
 * HIGH FAIL item for each installed one, or one LOW PASS item when none is installed. Only
 * NameNotFoundException counts as absent. Any other Throwable leaves the loop, and the outer catch
 * turns the whole run into a Success with an empty list, dropping items already collected.
 */
package com.torsatec.detectors.app

import android.content.Context
import android.content.pm.PackageManager
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity

/**
 * 调试工具检测器
 * 检测开发者工具、调试工具
 */
class DebugToolDetector : IDetector {
    override val id = "debug_tools"
    override val name = "调试工具检测"
    override val category = DetectorCategory.APP
    override val priority = 101

    private val debugToolPackages = listOf(
        "org.lsposed.manager",
        "de.robv.android.xposed.installer",
        "re.frida.server",
        "org.meowcat.edxposed.manager"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            for (pkg in debugToolPackages) {
                try {
                    // With flags 0, packages uninstalled but with data kept are not matched,
                    // unlike the MATCH_UNINSTALLED_PACKAGES probes in AppLaunchDetector.
                    context.packageManager.getPackageInfo(pkg, 0)
                    items.add(
                        DetectionItem(
                            title = "调试工具: $pkg",
                            status = DetectionStatus.FAIL,
                            detail = "发现调试工具已安装: $pkg",
                            severity = Severity.HIGH
                        )
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // Not installed
                }
            }
            // Reached only when all four lookups threw NameNotFoundException, so PASS means every
            // name was reported absent.
            if (items.isEmpty()) {
                items.add(
                    DetectionItem(
                        title = "调试工具检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现调试工具",
                        severity = Severity.LOW
                    )
                )
            }
            DetectorResult.Success(items)
        } catch (t: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

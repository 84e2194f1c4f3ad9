/*
 * Looks up five fixed terminal-app package names with getPackageInfo. Each installed one is
 * reported as a MEDIUM WARNING rather than a FAIL, and one LOW PASS item is added when none is
 * installed. Only NameNotFoundException counts as absent. Any other Throwable escapes the loop,
 * and the outer catch returns a Success with an empty list.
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
 * 终端工具检测器
 * 检测终端模拟器、ADB工具等
 */
class TerminalAppDetector : IDetector {
    override val id = "terminal_apps"
    override val name = "终端工具检测"
    override val category = DetectorCategory.APP
    override val priority = 103

    private val terminalAppPackages = listOf(
        "com.termux",
        "com.termux.api",
        "jackpal.androidterm",
        "com.adb.shell",
        "me.jfenn.alpinedroidterm"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            for (pkg in terminalAppPackages) {
                try {
                    // With flags 0, packages uninstalled but with their data kept are not matched.
                    context.packageManager.getPackageInfo(pkg, 0)
                    items.add(
                        DetectionItem(
                            title = "终端工具: $pkg",
                            status = DetectionStatus.WARNING,
                            detail = "发现终端工具已安装: $pkg",
                            severity = Severity.MEDIUM
                        )
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // Not installed
                }
            }
            // For example, if "com.termux" and "com.termux.api" are both installed, two WARNING
            // items are returned and no PASS item is added.
            if (items.isEmpty()) {
                items.add(
                    DetectionItem(
                        title = "终端工具检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现终端工具",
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

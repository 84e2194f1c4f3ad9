/*
 * Checks whether any package from a fixed list of package names is installed, and reports each one
 * found as a HIGH-severity FAIL item. detect adds a single LOW PASS item only when it finds none,
 * and a thrown error gives a success with no items.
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
 * 虚拟化App检测
 */
class VirtualAppDetector : IDetector {
    override val id = "virtual_apps"
    override val name = "虚拟化App检测"
    override val category = DetectorCategory.APP
    override val priority = 102

    /**
     * These names are matched exactly by lookup, so a package installed under any other name is
     * not found.
     */
    private val virtualAppPackages = listOf(
        "com.lbe.parallel", "com.excelliance.dualaid", "info.cloneapp.app",
        "com.parallel.space", "com.vmos.glb", "com.vmos.pro", "com.lody.virtual"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            virtualAppPackages.forEach { pkg ->
                try {
                    // This call throws NameNotFoundException when the package is absent, and also
                    // when the platform's package-visibility rules hide it from this app, so both
                    // cases count as not installed.
                    context.packageManager.getPackageInfo(pkg, 0)
                    items.add(DetectionItem("虚拟化App: $pkg", DetectionStatus.FAIL,
                        "发现虚拟化应用已安装: $pkg", Severity.HIGH))
                } catch (_: PackageManager.NameNotFoundException) {}
            }
            if (items.isEmpty()) items.add(DetectionItem("虚拟化App检测", DetectionStatus.PASS, "未发现虚拟化应用", Severity.LOW))
            DetectorResult.Success(items)
        } catch (t: Throwable) { DetectorResult.Success(emptyList()) }
    }
}

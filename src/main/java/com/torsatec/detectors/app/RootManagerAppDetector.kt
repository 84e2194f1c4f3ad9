/*
 * Looks up each root-manager package name with getPackageInfo. It reports a CRITICAL FAIL item per
 * installed package, or one LOW PASS item when none is installed. Only NameNotFoundException
 * counts as absent. Any other Throwable leaves the loop, and the outer catch returns a Success
 * with an empty list, discarding items already found.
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
import com.torsatec.patch.ExtendedDetection

/**
 * Root管理App检测器
 * 检测Magisk、KernelSU等Root管理应用
 */
class RootManagerAppDetector : IDetector {
    override val id = "root_manager_apps"
    override val name = "Root管理App检测"
    override val category = DetectorCategory.APP
    override val priority = 100

    /**
     * Computed when the detector is constructed. Whatever ExtendedDetection.mergeRootList returns
     * for the inline names stays fixed for this instance, and detect iterates that list.
     */
    private val rootManagerPackages = ExtendedDetection.mergeRootList(
        listOf(
            "com.topjohnwu.magisk",
            "com.topjohnwu.magisk.alpha",
            "com.topjohnwu.magisk.delta",
            "io.github.vvb2060.magisk",
            "io.github.huskydg.magisk",
            "me.weishu.kernelsu",
            "com.rifsxd.ksunext",
            "com.sukisu.ultra",
            "io.github.a13e300.ksuwebui",
            "me.bmax.apatch",
            "me.garfieldhan.apatch.next",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "com.kingouser.com",
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree",
            "com.dergoogler.mmrl",
            "com.dergoogler.mmrl.wx",
            "stericson.busybox"
        )
    )

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            for (pkg in rootManagerPackages) {
                try {
                    // With flags 0, only packages installed for the current user are matched. Ones
                    // uninstalled with their data kept do not count.
                    context.packageManager.getPackageInfo(pkg, 0)
                    items.add(
                        DetectionItem(
                            title = "Root管理App: $pkg",
                            status = DetectionStatus.FAIL,
                            detail = "发现Root管理应用已安装: $pkg",
                            severity = Severity.CRITICAL
                        )
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // Not installed
                }
            }
            // PASS appears only when every lookup threw NameNotFoundException. An unexpected
            // exception instead yields an empty list with no PASS item.
            if (items.isEmpty()) {
                items.add(
                    DetectionItem(
                        title = "Root管理App检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现Root管理类应用",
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

/*
 * Checks whether one fixed package is installed by asking PackageManager for its PackageInfo. A
 * successful lookup adds a HIGH FAIL item. The NameNotFoundException thrown for a missing package
 * is swallowed, so the flow falls through to the LOW PASS item. Any other Throwable is caught by
 * the outer try and reported as PASS with its message.
 */
package com.torsatec.detectors.root

import android.content.Context
import android.content.pm.PackageManager
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity

/**
 * Magisk Alpha检测器
 *
 * 通过包名com.topjohnwu.magisk.alpha检测Magisk Alpha管理器是否已安装。
 */
class MagiskAlphaDetector : IDetector {

    override val id = "magisk_alpha"
    override val name = "Magisk Alpha检测"
    override val category = DetectorCategory.ROOT
    override val priority = 15

    /**
     * The lookup uses this exact package name; a related package under any other name is not
     * found.
     */
    private val magiskAlphaPackage = "com.topjohnwu.magisk.alpha"

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // --- 1. 检测Magisk Alpha管理器 ---
            try {
                // The returned PackageInfo is ignored, since only whether the call throws matters;
                // flags 0 ask for no extra data.
                context.packageManager.getPackageInfo(magiskAlphaPackage, 0)
                items.add(
                    DetectionItem(
                        name = "Magisk Alpha管理器",
                        status = DetectionStatus.FAIL,
                        detail = "发现Magisk Alpha管理器已安装: $magiskAlphaPackage",
                        severity = Severity.HIGH
                    )
                )
            } catch (e: PackageManager.NameNotFoundException) {
                // Magisk Alpha未安装
            }

            // 如果什么都没发现，返回正常
            if (items.isEmpty()) {
                // Reached when the lookup threw NameNotFoundException, which leaves the list
                // empty.
                items.add(
                    DetectionItem(
                        name = "Magisk Alpha检测",
                        status = DetectionStatus.PASS,
                        detail = "未发现Magisk Alpha管理器",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Only exceptions other than NameNotFoundException land here, and they are still
            // reported as PASS.
            DetectorResult.Success(
                listOf(
                    DetectionItem(
                        name = "Magisk Alpha检测",
                        status = DetectionStatus.PASS,
                        detail = "检测过程异常: ${e.message}",
                        severity = Severity.LOW
                    )
                )
            )
        }
    }
}

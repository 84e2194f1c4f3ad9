/*
 * Looks up three Magisk-related system properties and the build type. It adds a HIGH failure for
 * each property that exists and a MEDIUM warning for a userdebug build, with a single PASS item
 * when nothing was found.
 */
package com.torsatec.detectors.property

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeGetProp

/**
 * Magisk属性检测器
 * 检测Magisk相关的系统属性
 */
class MagiskPropDetector : IDetector {

    override val id = "prop_magisk"
    override val name = "Magisk属性检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 37

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            val magiskProps = listOf(
                "ro.magisk.disable" to "Magisk禁用标志",
                "persist.magisk.zygisk" to "Magisk Zygisk标志",
                "ro.boot.magisk" to "Boot Magisk标志"
            )

            magiskProps.forEach { (prop, desc) ->
                val value = safeGetProp(prop)
                // Presence alone fails the check and the value is only reported, so
                // ro.magisk.disable=0 still counts as a failure.
                if (value != null) {
                    items.add(DetectionItem(desc, DetectionStatus.FAIL, "检测到Magisk属性: $prop=$value", Severity.HIGH))
                }
            }

            // 检查userdebug构建类型
            val buildType = safeGetProp("ro.build.type")
            // A substring test, so any build type containing userdebug matches; a null type is
            // skipped.
            if (buildType != null && buildType.contains("userdebug")) {
                items.add(DetectionItem("构建类型", DetectionStatus.WARNING, "检测到userdebug构建: $buildType", Severity.MEDIUM))
            }

            // Because the warning also counts as an item, a userdebug build with no Magisk
            // properties gets no PASS entry.
            if (items.isEmpty()) {
                items.add(DetectionItem("Magisk属性检测", DetectionStatus.PASS, "未检测到Magisk相关属性", Severity.LOW))
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            DetectorResult.Success(emptyList())
        }
    }
}

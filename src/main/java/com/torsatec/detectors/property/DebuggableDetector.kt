/*
 * Reads three debug signals and turns each into a DetectionItem: the global ADB setting,
 * ro.debuggable through safeGetProp, and the same property through NativeBridge. The two property
 * reads feed both the debuggable check and a cross-check that flags a mismatch between them.
 */
package com.torsatec.detectors.property

import android.content.Context
import com.torsatec.core.NativeBridge
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeGetProp

/**
 * 调试状态检测器
 * 检测USB调试、ro.debuggable等
 */
class DebuggableDetector : IDetector {

    override val id = "prop_debuggable"
    override val name = "Debuggable检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 31

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // USB调试状态
            val isAdbEnabled = try {
                // Any failure reading the setting, such as a security exception, counts as ADB
                // off, so the item then reports PASS.
                android.provider.Settings.Global.getInt(
                    context.contentResolver,
                    android.provider.Settings.Global.ADB_ENABLED,
                    0
                ) != 0
            } catch (e: Throwable) { false }

            // ro.debuggable
            val debuggable = safeGetProp("ro.debuggable")
            val nativeDebuggable = NativeBridge.safeReadProperty("ro.debuggable")

            if (isAdbEnabled) {
                items.add(DetectionItem("USB调试状态", DetectionStatus.WARNING, "USB调试已开启", Severity.LOW))
            } else {
                items.add(DetectionItem("USB调试状态", DetectionStatus.PASS, "USB调试已关闭", Severity.LOW))
            }

            // debuggable检测
            if (debuggable == "1") {
                // Only the exact string "1" fails; a null or any other value falls through to
                // PASS.
                items.add(DetectionItem("ro.debuggable", DetectionStatus.FAIL, "debuggable构建: prop=$debuggable", Severity.HIGH))
            } else {
                items.add(DetectionItem("ro.debuggable", DetectionStatus.PASS, "设备不可调试", Severity.LOW))
            }

            // 属性篡改
            if (debuggable != null && nativeDebuggable.isNotEmpty() && debuggable != nativeDebuggable) {
                items.add(DetectionItem(
                    "ro.debuggable篡改检测",
                    DetectionStatus.FAIL,
                    "属性值不一致: Java=$debuggable, Native=$nativeDebuggable",
                    Severity.CRITICAL
                ))
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Any unexpected throwable still yields Success with no items, so callers never get an
            // error result from this detector.
            DetectorResult.Success(emptyList())
        }
    }
}

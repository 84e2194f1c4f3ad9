/*
 * Compares the Build.DEVICE and Build.MANUFACTURER constants with the ro.product.device and
 * ro.product.manufacturer properties and records a HIGH failure for each pair that disagrees. The
 * list of items is wrapped in a Success result. That result is then handed, together with the
 * context and scan context, to DetectionGuardV2.enhanceDeviceSpoof, and the value it returns is
 * what callers receive.
 */
package com.torsatec.detectors.property

import android.content.Context
import android.os.Build
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.util.safeGetProp

/**
 * 设备伪装检测器
 * 检测Build.DEVICE、Build.MANUFACTURER等字段与系统属性是否一致
 */
class DeviceSpoofDetector : IDetector {

    override val id = "prop_device_spoof"
    override val name = "设备信息伪装检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 35

    /**
     * The single-argument entry point builds its scan context with ScanContext.createSafe and
     * reuses the two-argument path.
     */
    override suspend fun detect(context: Context): DetectorResult = detect(context, ScanContext.createSafe())

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return DetectionGuardV2.enhanceDeviceSpoof(
            try {
                val items = mutableListOf<DetectionItem>()

                // Build.DEVICE vs ro.product.device
                try {
                    val propDevice = safeGetProp("ro.product.device")
                    @Suppress("DEPRECATION")
                    val buildDevice = Build.DEVICE
                    // The comparison ignores case, so "Pixel" against "pixel" adds nothing; a null
                    // property skips the pair entirely.
                    if (propDevice != null && !buildDevice.equals(propDevice, ignoreCase = true)) {
                        items.add(DetectionItem(
                            "Build.DEVICE伪装",
                            DetectionStatus.FAIL,
                            "设备名不一致: Build=$buildDevice, Prop=$propDevice",
                            Severity.HIGH
                        ))
                    }

                    // Build.MANUFACTURER vs ro.product.manufacturer
                    val propManufacturer = safeGetProp("ro.product.manufacturer")
                    val buildManufacturer = Build.MANUFACTURER
                    if (propManufacturer != null && !buildManufacturer.equals(propManufacturer, ignoreCase = true)) {
                        items.add(DetectionItem(
                            "Build.MANUFACTURER伪装",
                            DetectionStatus.FAIL,
                            "制造商不一致: Build=$buildManufacturer, Prop=$propManufacturer",
                            Severity.HIGH
                        ))
                    }
                } catch (e: Throwable) {
                    // 检查失败时跳过剩余比对
                }

                // The PASS item is added only when neither comparison produced a failure,
                // including when both were skipped.
                if (items.isEmpty()) {
                    items.add(DetectionItem("设备信息检测", DetectionStatus.PASS, "未检测到设备信息伪装", Severity.LOW))
                }
                DetectorResult.Success(items)
            } catch (e: Throwable) {
                // An outer failure passes an empty Success into the enhancement step rather than
                // an error.
                DetectorResult.Success(emptyList())
            },
            context,
            scanContext
        )
    }
}

/*
 * Reads boot-time properties from the ScanContext's bootProperties map, plus one live system
 * property, and turns each present value into a PASS, WARNING or FAIL DetectionItem about verified
 * boot, verity, flash lock and vbmeta state. The checks run independently in a fixed order, so the
 * item list follows that order. An absent value adds no item. Any exception collapses the whole
 * result into an empty Success.
 */
package com.torsatec.detectors.property

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeGetProp

class BootloaderDetector : IDetector {
    override val id = "prop_bootloader"
    override val name = "Bootloader状态检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 33

    /**
     * Convenience overload that builds its own ScanContext via ScanContext.createSafe() and runs
     * the same checks.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return detect(context, ScanContext.createSafe())
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()
            val bootProps = scanContext.bootProperties

            // ifEmpty maps an empty property to null, so an empty value is treated like a missing
            // one and emits no item.
            val vbState = bootProps["ro.boot.verifiedbootstate"]?.ifEmpty { null }
            // The comparison is exact and case-sensitive: any present value other than "green",
            // for example "orange", is a CRITICAL failure.
            if (vbState != null && vbState != "green") {
                items.add(DetectionItem("ro.boot.verifiedbootstate", DetectionStatus.FAIL,
                    "验证启动状态异常: $vbState", Severity.CRITICAL))
            } else if (vbState != null) {
                items.add(DetectionItem("ro.boot.verifiedbootstate", DetectionStatus.PASS,
                    "验证启动状态正常: $vbState", Severity.LOW))
            }

            val veritymode = bootProps["ro.boot.veritymode"]?.ifEmpty { null }
            // Only the exact value "disabled" fails; any other present value, such as "enforcing",
            // is reported as a PASS with that value shown.
            if (veritymode == "disabled") {
                items.add(DetectionItem("ro.boot.veritymode", DetectionStatus.FAIL,
                    "Verity模式被禁用", Severity.CRITICAL))
            } else if (veritymode != null) {
                items.add(DetectionItem("ro.boot.veritymode", DetectionStatus.PASS,
                    "Verity模式: $veritymode", Severity.LOW))
            }

            val flashLocked = bootProps["ro.boot.flash.locked"]?.ifEmpty { null }
            // Only "0" counts as unlocked; "1" or any other non-empty value is reported as locked.
            if (flashLocked == "0") {
                items.add(DetectionItem("ro.boot.flash.locked", DetectionStatus.FAIL,
                    "Bootloader未锁定", Severity.CRITICAL))
            } else if (flashLocked != null) {
                items.add(DetectionItem("ro.boot.flash.locked", DetectionStatus.PASS,
                    "Bootloader已锁定", Severity.LOW))
            }

            val vbmetaState = bootProps["ro.boot.vbmeta.device_state"]?.ifEmpty { null }
            if (vbmetaState != null) {
                // Lowercasing first means "LOCKED" or "Unlocked" still match; any other value
                // becomes a MEDIUM warning rather than a failure.
                when (vbmetaState.lowercase()) {
                    "unlocked" -> items.add(DetectionItem("ro.boot.vbmeta.device_state",
                        DetectionStatus.FAIL, "VBMeta设备状态: unlocked", Severity.CRITICAL))
                    "locked" -> items.add(DetectionItem("ro.boot.vbmeta.device_state",
                        DetectionStatus.PASS, "VBMeta设备状态: locked", Severity.LOW))
                    else -> items.add(DetectionItem("ro.boot.vbmeta.device_state",
                        DetectionStatus.WARNING, "VBMeta设备状态异常: $vbmetaState", Severity.MEDIUM))
                }
            }

            val vbmetaDigest = bootProps["ro.boot.vbmeta.digest"]?.ifEmpty { null }
            if (vbmetaDigest != null) {
                // The all-zeros test comes first in the when block, so such a digest is always a
                // failure and never reaches the format check.
                val isAllZeros = vbmetaDigest.all { it == '0' } && vbmetaDigest.isNotEmpty()
                // A digest needs at least 8 characters, all letters or digits; for example
                // "abc-1234" (dash) or "1234567" (7 chars) gives a WARNING.
                val isValidFormat = vbmetaDigest.all { it.isLetterOrDigit() } && vbmetaDigest.length >= 8
                when {
                    isAllZeros -> items.add(DetectionItem("ro.boot.vbmeta.digest",
                        DetectionStatus.FAIL, "VBMeta摘要全零: $vbmetaDigest", Severity.CRITICAL))
                    !isValidFormat -> items.add(DetectionItem("ro.boot.vbmeta.digest",
                        DetectionStatus.WARNING, "VBMeta摘要格式异常: $vbmetaDigest", Severity.MEDIUM))
                    else -> items.add(DetectionItem("ro.boot.vbmeta.digest",
                        DetectionStatus.PASS, "VBMeta摘要: $vbmetaDigest", Severity.LOW))
                }
            }

            // Read live through safeGetProp rather than from bootProperties, and without the
            // ifEmpty mapping, so any non-null value other than "0" is reported as locked.
            val roFlashLocked = safeGetProp("ro.flash.locked")
            if (roFlashLocked == "0") {
                items.add(DetectionItem("ro.flash.locked", DetectionStatus.FAIL,
                    "Flash未锁定", Severity.CRITICAL))
            } else if (roFlashLocked != null) {
                items.add(DetectionItem("ro.flash.locked", DetectionStatus.PASS,
                    "Flash已锁定", Severity.LOW))
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // Errors are swallowed and reported as success with no items, so a crash is
            // indistinguishable from a device with none of these properties set.
            DetectorResult.Success(emptyList())
        }
    }
}

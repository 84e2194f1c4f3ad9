/*
 * Reads ro.secure and reports exactly one item, or none if an exception escapes.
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
 * 安全标志检测器
 * 检测ro.secure是否被禁用（0表示安全模式被禁用）
 */
class SecureFlagDetector : IDetector {

    override val id = "prop_secure"
    override val name = "ro.secure检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 32

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val secureProp = safeGetProp("ro.secure")
            // Only the exact value "0" fails; a missing property passes and is shown as "unknown",
            // so null gives "ro.secure=unknown".
            val item = if (secureProp == "0") {
                DetectionItem("ro.secure", DetectionStatus.FAIL, "安全标志被禁用: ro.secure=0", Severity.HIGH)
            } else {
                DetectionItem("ro.secure", DetectionStatus.PASS, "安全标志正常: ro.secure=${secureProp ?: "unknown"}", Severity.LOW)
            }
            DetectorResult.Success(listOf(item))
        } catch (e: Throwable) {
            // Any throwable yields an empty Success, so an empty list from this detector means the
            // check did not complete rather than a pass.
            DetectorResult.Success(emptyList())
        }
    }
}

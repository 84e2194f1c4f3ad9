/*
 * Both detect overloads return EnhancedDetectors.resetprop() directly, ignoring the context and
 * scan context, so the result and any exception handling come entirely from that call. This class
 * itself supplies only the id, name, category and priority metadata.
 */
package com.torsatec.detectors.property

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.EnhancedDetectors

/**
 * Resetprop篡改检测器
 * 委托给EnhancedDetectors的增强实现
 */
class ResetpropDetector : IDetector {

    override val id = "prop_resetprop"
    override val name = "Resetprop篡改检测"
    override val category = DetectorCategory.PROPERTY
    override val priority = 34

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return EnhancedDetectors.resetprop()
    }

    override suspend fun detect(context: Context): DetectorResult {
        return EnhancedDetectors.resetprop()
    }
}

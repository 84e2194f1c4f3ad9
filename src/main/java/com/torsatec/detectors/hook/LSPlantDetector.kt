/*
 * Adapts the shared LSPlant probe to IDetector. Both detect overloads call
 * EnhancedDetectors.lsPlantHook() and hand its result plus the context to
 * DetectionGuardV2.enhanceLsPlant; the two-argument form also forwards the caller's ScanContext.
 */
package com.torsatec.detectors.hook

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.guard.EnhancedDetectors

/**
 * LSPlant Hook 检测器
 *
 * 使用 [EnhancedDetectors.lsPlantHook] 的结果，并经 [DetectionGuardV2] 处理后返回。
 */
class LSPlantDetector : IDetector {

    override val id = "lsplant"
    override val name = "LSPlant Hook检测"
    override val category = DetectorCategory.HOOK
    override val priority = 27

    /**
     * Unlike FridaDetector and LSPosedDetector, this overload does not create
     * ScanContext.createSafe(); it calls the guard overload that takes no ScanContext.
     */
    override suspend fun detect(context: Context): DetectorResult {
        val result = EnhancedDetectors.lsPlantHook()
        return DetectionGuardV2.enhanceLsPlant(result, context)
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        val result = EnhancedDetectors.lsPlantHook()
        return DetectionGuardV2.enhanceLsPlant(result, context, scanContext)
    }
}

/*
 * Both detect overloads collect raw results from EnhancedDetectors.mtManager and return what
 * DetectionGuardV2.enhanceMtManager makes of them. The two overloads differ only in whether a
 * ScanContext reaches that enhancement step.
 */
package com.torsatec.detectors.residue

import android.content.Context

import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.DetectionGuardV2
import com.torsatec.guard.EnhancedDetectors

/**
 * MT管理器检测器
 * - 使用 EnhancedDetectors 采集，再经 DetectionGuardV2 增强
 */
class MtManagerDetector : IDetector {

    override val id = "mt_manager"
    override val name = "MT管理器检测"
    override val category = DetectorCategory.APP
    override val priority = 121
    override val timeout = 20000L

    private val packages = listOf(
        "bin.mt.plus",
        "bin.mt.plus.canary",
        "bin.mt.plus.pro",
        "bin.mt.plus.mtz"
    )

    private val processKeywords = listOf(
        "mt.plus",
        "bin.mt",
        "mtmanager",
        "MT管理器"
    )

    /**
     * ScanContext is forwarded unchanged as the third argument to enhanceMtManager.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        val rawResults = EnhancedDetectors.mtManager(context)
        return DetectionGuardV2.enhanceMtManager(rawResults, context, scanContext)
    }

    /**
     * This overload calls the two-argument enhanceMtManager, so no scan context reaches the
     * enhancement step.
     */
    override suspend fun detect(context: Context): DetectorResult {
        val rawResults = EnhancedDetectors.mtManager(context)
        return DetectionGuardV2.enhanceMtManager(rawResults, context)
    }
}

/*
 * Registers an environment detector whose two detect overloads both hand the Context to
 * SystemInfraSemantics.detect and return its result unchanged.
 */
package com.torsatec.detectors.environment

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.SystemInfraSemantics

/**
 * 系统基础结构语义检测器
 * 检测逻辑委托给SystemInfraSemantics
 */
class SystemInfraDetector : IDetector {
    override val id = "system_infra"
    override val name = "系统基础结构检测"
    override val category = DetectorCategory.ENVIRONMENT
    override val priority = 86

    /**
     * The scan context is not passed on, so this entry point behaves exactly like the
     * single-argument one below.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return SystemInfraSemantics.detect(context)
    }

    override suspend fun detect(context: Context): DetectorResult {
        return SystemInfraSemantics.detect(context)
    }
}

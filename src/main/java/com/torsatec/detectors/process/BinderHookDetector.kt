/*
 * Exposes the Binder hook check as a PROCESS-category IDetector with priority 67. The verdict
 * comes unchanged from LegacyNativeDetectors.binderHook().
 */
package com.torsatec.detectors.process

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.LegacyNativeDetectors

/**
 * Binder Hook检测：检测工作委托给 LegacyNativeDetectors.binderHook()。
 */
class BinderHookDetector : IDetector {

    override val id = "binder_hook"
    override val name = "Binder Hook检测"
    override val category = DetectorCategory.PROCESS
    override val priority = 67

    // 预存已知的原始服务描述符
    private val expectedDescriptors = mapOf(
        "activity" to "android.app.IActivityManager"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return LegacyNativeDetectors.binderHook()
    }

    /**
     * ScanContext plays no part. Forwarding to detect(context) means any change to the check only
     * needs to be made in one place.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return detect(context)
    }
}

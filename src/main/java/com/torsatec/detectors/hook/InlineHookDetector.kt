/*
 * Adapts the shared inline-hook probe to IDetector. Both detect overloads call
 * EnhancedDetectors.inlineHook() and pass its result with the Android context to
 * DetectionGuardV2.enhanceInlineHook. The overloads differ only in whether the caller's
 * ScanContext is forwarded.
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
 * Inline Hook 检测器
 *
 * 使用 [EnhancedDetectors.inlineHook] 的结果，并经 [DetectionGuardV2] 处理后返回。
 */
class InlineHookDetector : IDetector {

    override val id = "inline_hook"
    override val name = "Inline Hook检测"
    override val category = DetectorCategory.HOOK
    override val priority = 28
    /**
     * Overrides the inherited IDetector timeout with 8000; the other hook detectors here keep the
     * default.
     */
    override val timeout: Long = 8000

    override suspend fun detect(context: Context): DetectorResult {
        val result = EnhancedDetectors.inlineHook()
        return DetectionGuardV2.enhanceInlineHook(result, context)
    }

    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        val result = EnhancedDetectors.inlineHook()
        return DetectionGuardV2.enhanceInlineHook(result, context, scanContext)
    }
}

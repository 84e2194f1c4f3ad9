/*
 * Wraps LegacyNativeDetectors.nativeAntiDebug() as a NATIVE-category IDetector with priority 117.
 * No detection logic lives in this class.
 */
package com.torsatec.detectors.native_det

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.LegacyNativeDetectors

/**
 * Native反调试检测：检测工作委托给 LegacyNativeDetectors.nativeAntiDebug()。
 */
class NativeAntiDebugDetector : IDetector {

    override val id = "native_anti_debug"
    override val name = "Native反调试检测"
    override val category = DetectorCategory.NATIVE
    override val priority = 117

    override suspend fun detect(context: Context): DetectorResult {
        return LegacyNativeDetectors.nativeAntiDebug()
    }

    /**
     * Delegates to the single-argument overload and discards the ScanContext, so callers get the
     * same result through either path.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return detect(context)
    }
}

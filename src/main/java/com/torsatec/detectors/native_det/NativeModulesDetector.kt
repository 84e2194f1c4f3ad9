/*
 * Exposes the /proc/modules scan as a NATIVE-category IDetector with priority 113. The whole
 * result, items and statuses included, comes from LegacyNativeDetectors.nativeModules().
 */
package com.torsatec.detectors.native_det

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.LegacyNativeDetectors

/**
 * Native /proc/modules扫描：检测工作委托给 LegacyNativeDetectors.nativeModules()。
 */
class NativeModulesDetector : IDetector {

    override val id = "native_modules"
    override val name = "Native /proc/modules扫描"
    override val category = DetectorCategory.NATIVE
    override val priority = 113

    private val suspiciousKeywords = listOf(
        "kernelsu", "ksud", "apatch", "susfs", "magiskhide"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return LegacyNativeDetectors.nativeModules()
    }

    /**
     * Both overloads produce the same result. The ScanContext argument has no effect on the module
     * scan.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return detect(context)
    }
}

/*
 * Presents the /proc/self/maps scan as a NATIVE-category IDetector with priority 112. Scanning and
 * result building both happen in LegacyNativeDetectors.nativeMaps(), whose DetectorResult is
 * returned as is.
 */
package com.torsatec.detectors.native_det

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.guard.LegacyNativeDetectors

/**
 * Native /proc/self/maps扫描：检测工作委托给 LegacyNativeDetectors.nativeMaps()。
 */
class NativeMapsDetector : IDetector {

    override val id = "native_maps"
    override val name = "Native /proc/self/maps扫描"
    override val category = DetectorCategory.NATIVE
    override val priority = 112

    // 已知恶意内存特征
    private val suspiciousKeywords = mapOf(
        "frida" to Severity.CRITICAL,
        "xhook" to Severity.HIGH,
        "libsubstrate" to Severity.HIGH,
        "liblsplant" to Severity.HIGH,
        "zygisk" to Severity.CRITICAL,
        "magisk" to Severity.CRITICAL,
        "riru" to Severity.HIGH,
        "xposed" to Severity.HIGH,
        "linjector" to Severity.HIGH
    )

    /**
     * Takes no input from the Context. The legacy helper is called with no arguments, so the
     * result depends only on the process state that helper reads.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return LegacyNativeDetectors.nativeMaps()
    }

    /**
     * ScanContext is dropped, and the call routes through detect(context) so both overloads stay
     * in step.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return detect(context)
    }
}

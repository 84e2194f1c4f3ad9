/*
 * Registers the native linker injection check as a NATIVE-category IDetector with priority 116.
 * Its verdict is whatever LegacyNativeDetectors.linkerInjection() returns.
 */
package com.torsatec.detectors.native_det

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.LegacyNativeDetectors

/**
 * Native Linker注入检测：检测工作委托给 LegacyNativeDetectors.linkerInjection()。
 */
class LinkerInjectionDetector : IDetector {

    override val id = "native_linker_injection"
    override val name = "Native Linker注入检测"
    override val category = DetectorCategory.NATIVE
    override val priority = 116

    override suspend fun detect(context: Context): DetectorResult {
        return LegacyNativeDetectors.linkerInjection()
    }

    /**
     * ScanContext goes unused here. Forwarding to detect(context) keeps both entry points
     * returning an identical result.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return detect(context)
    }
}

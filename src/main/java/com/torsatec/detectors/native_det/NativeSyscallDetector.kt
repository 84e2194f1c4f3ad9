/*
 * Registers the direct-syscall check as a NATIVE-category IDetector with priority 114. The
 * returned DetectorResult is whatever LegacyNativeDetectors.nativeSyscall() builds.
 */
package com.torsatec.detectors.native_det

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.LegacyNativeDetectors

/**
 * 直接syscall检测：检测工作委托给 LegacyNativeDetectors.nativeSyscall()。
 */
class NativeSyscallDetector : IDetector {

    override val id = "native_syscall"
    override val name = "直接syscall检测"
    override val category = DetectorCategory.NATIVE
    override val priority = 114

    private val targetPaths = listOf(
        "/system/bin/su",
        "/sbin/su"
    )

    override suspend fun detect(context: Context): DetectorResult {
        return LegacyNativeDetectors.nativeSyscall()
    }

    /**
     * Ignores the ScanContext and reuses the single-argument path, so there is exactly one code
     * route to the legacy helper.
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return detect(context)
    }
}

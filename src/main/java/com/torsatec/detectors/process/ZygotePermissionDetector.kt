/*
 * Declares a process-category detector with id zygote_permission whose result comes entirely from
 * FalsePositiveFixes.groups(); the context argument is not read.
 */
package com.torsatec.detectors.process

import android.content.Context
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.guard.FalsePositiveFixes

class ZygotePermissionDetector : IDetector {
    // 期望的 Zygote GID 映射
    private val expectedGids = mapOf(
        3003 to "INET_GID (网络访问)",
        9997 to "EVERYBODY_GID (全局共享)",
    )

    override val id = "zygote_permission"
    override val name = "Zygote权限限制检测"
    override val category = DetectorCategory.PROCESS
    override val priority = 66

    /**
     * Returns FalsePositiveFixes.groups() directly, with no try block or items of its own.
     */
    override suspend fun detect(context: Context): DetectorResult {
        return FalsePositiveFixes.groups()
    }
}

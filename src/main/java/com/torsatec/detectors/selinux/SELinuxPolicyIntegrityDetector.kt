/*
 * Both detect overloads return LegacyNativeDetectors.selinuxPolicy() unchanged and ignore the
 * ScanContext. The id, name, category and priority fields are the only values this class adds.
 */
package com.torsatec.detectors.selinux

import android.content.Context

import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.LegacyNativeDetectors

/**
 * SELinux策略完整性检测（委托LegacyNativeDetectors）
 */
class SELinuxPolicyIntegrityDetector : IDetector {
    override val id = "selinux_policy_integrity"
    override val name = "SELinux策略完整性检测"
    override val category = DetectorCategory.SELINUX
    override val priority = 53
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        return LegacyNativeDetectors.selinuxPolicy()
    }
    override suspend fun detect(context: Context): DetectorResult {
        return LegacyNativeDetectors.selinuxPolicy()
    }
}

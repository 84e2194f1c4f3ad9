/*
 * Reports key attestation by returning FalsePositiveFixes.keyAttestation(), which takes no
 * arguments, so the Context passed to detect is unused.
 */
package com.torsatec.detectors.attestation

import android.content.Context

import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.IDetector
import com.torsatec.guard.FalsePositiveFixes

class KeyAttestationDetector : IDetector {
    override val id = "att_key_attestation"
    override val name = "密钥认证检测"
    override val category = DetectorCategory.ATTESTATION
    override val priority = 70
    override suspend fun detect(context: Context) = FalsePositiveFixes.keyAttestation()
}

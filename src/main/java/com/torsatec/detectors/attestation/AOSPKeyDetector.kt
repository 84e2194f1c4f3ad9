/*
 * Exposes the shared AOSP key check from AttestationSemantics as an attestation detector. Both
 * detect overloads make the same context-only call, so a supplied ScanContext does not change the
 * result.
 */
package com.torsatec.detectors.attestation

import android.content.Context

import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.AttestationSemantics

class AOSPKeyDetector : IDetector {
    override val id = "att_aosp_key"
    override val name = "AOSP密钥检测"
    override val category = DetectorCategory.ATTESTATION
    override val priority = 71
    override suspend fun detect(context: Context, scanContext: ScanContext) = AttestationSemantics.aospKey(context)
    override suspend fun detect(context: Context) = AttestationSemantics.aospKey(context)
}

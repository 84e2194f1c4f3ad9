/*
 * Exposes the shared certificate chain check from AttestationSemantics as an attestation detector.
 * Both overloads pass only the Context, so any ScanContext given is ignored.
 */
package com.torsatec.detectors.attestation

import android.content.Context

import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.AttestationSemantics

class CertChainDetector : IDetector {
    override val id = "att_cert_chain"
    override val name = "证书链检测"
    override val category = DetectorCategory.ATTESTATION
    override val priority = 74
    override suspend fun detect(context: Context, scanContext: ScanContext) = AttestationSemantics.certChain(context)
    override suspend fun detect(context: Context) = AttestationSemantics.certChain(context)
}

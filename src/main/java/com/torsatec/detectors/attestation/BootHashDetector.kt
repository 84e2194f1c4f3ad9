/*
 * Wraps AttestationSemantics.bootHash as an attestation detector, and its result comes entirely
 * from that call. It forwards the caller's ScanContext when one is given, and otherwise uses the
 * context-only overload.
 */
package com.torsatec.detectors.attestation

import android.content.Context

import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.guard.AttestationSemantics

class BootHashDetector : IDetector {
    override val id = "att_boot_hash"
    override val name = "启动哈希检测"
    override val category = DetectorCategory.ATTESTATION
    override val priority = 72
    private val hexPattern = Regex("^[0-9a-fA-F]{64}$")
    override suspend fun detect(context: Context, scanContext: ScanContext) = AttestationSemantics.bootHash(context, scanContext)
    override suspend fun detect(context: Context) = AttestationSemantics.bootHash(context)
}

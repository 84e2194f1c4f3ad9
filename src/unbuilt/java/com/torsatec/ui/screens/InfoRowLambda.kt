/*
 * Captures the name, detail and active flag of one ScanSubItemRow call so that the composer can
 * rerun it.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import kotlin.Unit
import kotlin.jvm.functions.Function2

/** Restart lambda that recomposes ScanSubItemRow. */
internal class InfoRowLambda(
    private val name: String,
    private val detail: String,
    private val isActive: Boolean,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // Like ActionButtonsContent, it ignores force and sets bit 0 of the stored flags before
        // rerunning the row.
        ScanSubItemRow(name, detail, isActive, composer, updateChangedFlags(changed or 1))
    }
}

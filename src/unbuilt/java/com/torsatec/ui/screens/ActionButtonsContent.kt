/*
 * Captures the arguments of one ActionButtons call so that the composer can rerun it later with
 * the same values.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import kotlin.Unit
import kotlin.jvm.functions.Function2

/** Restart lambda that recomposes ActionButtons. */
internal class ActionButtonsContent(
    private val isEnabled: Boolean,
    private val onPrimaryAction: () -> Unit,
    private val onSecondaryAction: () -> Unit,
    private val onTertiaryAction: () -> Unit,
    private val content: Function2<Composer, Int, Unit>,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // The force argument is ignored; the stored flags get bit 0 set and pass through
        // updateChangedFlags before ActionButtons is called.
        ActionButtons(isEnabled, onPrimaryAction, onSecondaryAction, onTertiaryAction, content, composer, updateChangedFlags(changed or 1))
    }
}

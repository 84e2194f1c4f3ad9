/*
 * A composable function object that dispatches on phase. Phases 0 and 1 show block inside
 * StaggeredItem or SettingsStaggeredItem, using visible and delayMs. Any other phase shows
 * ScanButton with block as its click action.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import kotlin.Function

class ToggleContentLambda(
    private val visible: Boolean,
    private val delayMs: Int,
    private val block: Function<Unit>,
    private val description: Int,
    private val phase: Int
) : @Composable () -> Unit {

    /**
     * This constructor fixes phase at 2, so an onClick passed here always reaches the ScanButton
     * branch.
     */
    constructor(
        visible: Boolean,
        onClick: () -> Unit,
        delayMs: Int,
        description: Int
    ) : this(visible, delayMs, onClick, description, 2)

    @Composable
    override fun invoke() {
        // block is cast per phase and must match the function type that phase expects.
        when (phase) {
            0 -> StaggeredItem(visible, delayMs, block as @Composable () -> Unit)
            1 -> SettingsStaggeredItem(visible, delayMs, block as @Composable () -> Unit)
            else -> ScanButton(block as () -> Unit)
        }
    }

}

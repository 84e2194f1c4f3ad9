package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import kotlin.Function

class ToggleContentLambda(
    private val checked: Boolean,
    private val index: Int,
    private val onCheckedChange: Function<Unit>,
    private val description: Int,
    private val phase: Int
) : @Composable () -> Unit {

    /**
     * This constructor always selects phase 2, the action button branch.
     */
    constructor(
        phase: Boolean,
        key: () -> Unit,
        delay: Int,
        icon: Int
    ) : this(phase, delay, key, icon, 2)

    @Composable
    override fun invoke() {
        // onCheckedChange is cast per phase and must match the function type that phase expects.
        when (phase) {
            0 -> StaggeredItem(checked, index, onCheckedChange as @Composable () -> Unit)
            1 -> SettingsStaggeredItem(checked, index, onCheckedChange as @Composable () -> Unit)
            else -> ScanButton(onCheckedChange as () -> Unit)
        }
    }

}

/*
 * Sets the shared Boolean state to false at once, then launches a coroutine in the given scope
 * that runs the action 350 milliseconds later.
 */
package com.torsatec.ui.components

import androidx.compose.runtime.MutableState
import app.main.UpdateDownloadLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StateResetLauncher(val scope: CoroutineScope, val visibleState: MutableState<Boolean>, val action: () -> Unit, val kind: Int) : () -> Unit {
    override fun invoke() {
        // kind 0 runs a plain action; any other value treats action as an UpdateDownloadLambda.
        when (kind) {
            0 -> {
                visibleState.value = false
                scope.launch {
                    DelayedAction(action).run()
                }
            }
            else -> {
                visibleState.value = false
                val runnable = DelayedActionRunner(action as UpdateDownloadLambda)
                scope.launch {
                    runnable.run()
                }
            }
        }
    }
}

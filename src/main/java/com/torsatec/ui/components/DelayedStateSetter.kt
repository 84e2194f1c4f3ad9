/*
 * Waits 30 milliseconds in a coroutine, then sets the shared Boolean state to true.
 */
package com.torsatec.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class DelayedStateSetter(val visibleState: MutableState<Boolean>) {
    suspend fun run() {
        delay(30)
        visibleState.value = true
    }
}

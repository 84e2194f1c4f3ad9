/*
 * Suspends for 350 milliseconds, then calls the stored action once.
 */
package com.torsatec.ui.components

import kotlinx.coroutines.delay

class DelayedAction(val action: () -> Unit) {
    suspend fun run() {
        delay(350)
        action()
    }
}

/*
 * Waits 350 milliseconds inside a coroutine, then invokes the stored UpdateDownloadLambda.
 */
package com.torsatec.ui.components

import app.main.UpdateDownloadLambda
import kotlinx.coroutines.delay

class DelayedActionRunner(val action: UpdateDownloadLambda) {
    suspend fun run() {
        delay(350)
        action()
    }
}

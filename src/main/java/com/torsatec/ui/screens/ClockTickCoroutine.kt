/*
 * Rewrites a Compose state with the formatted current time each second until cancelled.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// ── Update clock every second ──
internal suspend fun ClockTickCoroutine(timeState: MutableState<String>) {
    while (true) {
        // Waiting first leaves the initial value for one second.
        delay(1000L)
        timeState.value = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
    }
}

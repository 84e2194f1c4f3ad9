package com.torsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// ── Run the callback once, 3 seconds after the state becomes true ──
internal suspend fun DelayedCallbackCoroutine(onDone: () -> Unit, isComplete: MutableState<Boolean>, hasTriggered: MutableState<Boolean>) {
    // The flag is set before the delay, so calls made while waiting never schedule a second
    // callback.
    if (isComplete.value && !hasTriggered.value) {
        hasTriggered.value = true
        // If cancelled during this wait, onDone never runs and the flag stays true, so it won't
        // retry.
        delay(3000L)
        onDone()
    }
}

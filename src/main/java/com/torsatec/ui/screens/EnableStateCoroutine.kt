/*
 * Suspend wrapper that sets the given Boolean state to true; never suspends.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun EnableStateCoroutine(enableState: MutableState<Boolean>) {
    enableState.value = true
}

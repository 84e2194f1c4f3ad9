/*
 * Sets the given visibility state to true without suspending.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun SetVisibleTrueCoroutine(visibleState: MutableState<Boolean>) {
    visibleState.value = true
}

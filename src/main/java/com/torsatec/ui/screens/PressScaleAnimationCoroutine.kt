/*
 * Animates a scale to 0.97 while pressed, else back to 1.0, over 100 ms.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

// ── Press scale animation (0.97x) ──
internal suspend fun PressScaleAnimationCoroutine(scaleAnimatable: Animatable<Float, AnimationVector1D>, isPressedState: State<Boolean>) {
    // Reads the pressed value once at call start; later changes need a fresh call.
    scaleAnimatable.animateTo(if (isPressedState.value) 0.97f else 1.0f, tween(durationMillis = 100))
}

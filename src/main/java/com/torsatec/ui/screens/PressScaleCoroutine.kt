package com.torsatec.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

/** Animates the scale to 0.95 while pressed and back to 1 otherwise. */
suspend fun PressScaleCoroutine(pressed: State<Boolean>, scaleAnimatable: Animatable<Float, AnimationVector1D>) {
    // Reads pressed once per call, so a new call is needed whenever pressed changes. Calling
    // animateTo again interrupts any running animation.
    val targetScale = if (pressed.value) 0.95f else 1f
    scaleAnimatable.animateTo(targetScale, tween(durationMillis = 100))
}

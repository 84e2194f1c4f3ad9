/*
 * Fades an animatable alpha up to full opacity over 600 ms with fast-out-slow-in easing,
 * suspending until it ends.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun fadeInAnimation(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
}

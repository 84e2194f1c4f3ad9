/*
 * Runs an endless pulse on the given animatable. It tweens to 1f over 1500 ms with
 * fast-out-slow-in easing, then reverses back to its starting value.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween

suspend fun InfinitePulseAnimation(
    animatable: Animatable<Float, AnimationVector1D>
) {
    val spec = infiniteRepeatable(
        animation = tween<Float>(
            durationMillis = 1500,
            easing = FastOutSlowInEasing
        ),
        repeatMode = RepeatMode.Reverse
    )
    // With an infinite spec, animateTo never finishes by itself; it returns only when the
    // coroutine is cancelled or another animation interrupts it.
    animatable.animateTo(
        targetValue = 1f,
        animationSpec = spec
    )
}

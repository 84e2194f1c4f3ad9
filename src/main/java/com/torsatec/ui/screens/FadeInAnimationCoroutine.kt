/*
 * Animates the given Animatable from its current value to 1f over 600 ms with FastOutSlowInEasing,
 * as a suspend function of a CoroutineScope.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import kotlinx.coroutines.CoroutineScope

class FadeInAnimationCoroutine(val animatable: Animatable<Float, AnimationVector1D>) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused, and the call suspends until the animation ends.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        this.animatable.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 600,
                easing = FastOutSlowInEasing
            )
        )
    }
}

/*
 * Plays a result entrance sequence: title and progress fade in together, then scale grows to full
 * size, then alphaAnim fades to zero, and onFinished runs last.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.resultEntranceAnimation(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    alphaAnim: Animatable<Float, AnimationVector1D>,
    onFinished: () -> Unit,
    titleAlpha: Animatable<Float, AnimationVector1D>,
    progressAlpha: Animatable<Float, AnimationVector1D>
) {
    val titleJob = launch { fadeInAnimation(titleAlpha) }
    // This job is never joined, so the sequence waits only on the title fade.
    launch { FadeInAnimationCoroutine(progressAlpha)(this) }
    titleJob.join()
    // After the 600 ms title fade, the remaining steps add 300 + 500 + 500 + 400 = 1700 ms before
    // onFinished.
    delay(300)
    scaleAnim.animateTo(1f, tween(500, easing = FastOutSlowInEasing))
    delay(500)
    alphaAnim.animateTo(0f, tween(400, easing = FastOutSlowInEasing))
    onFinished()
}

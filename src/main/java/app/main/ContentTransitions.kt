/*
 * Holds reusable transitionSpec lambdas for AnimatedContent. Each one pairs an enter animation
 * with an exit animation through togetherWith.
 */
package app.main

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween

object ContentTransitions {
    /**
     * Both sides take 300 ms, so the two fades overlap fully.
     */
    val FadeTransition: AnimatedContentTransitionScope<*>.() -> ContentTransform = { fadeIn(tween(300)) togetherWith fadeOut(tween(300)) }

    // Slide offsets: half of the full width, entering from the right and leaving to the left
    val SlideInOffset: (Int) -> Int = { it / 2 }
    /**
     * For 1080 px wide content, entering starts at +540 and leaving ends at -540.
     */
    val SlideOutOffset: (Int) -> Int = { -it / 2 }

    val SlideTransition: AnimatedContentTransitionScope<*>.() -> ContentTransform = { slideInHorizontally(tween(400), SlideInOffset) + fadeIn(tween(400)) togetherWith slideOutHorizontally(tween(400), SlideOutOffset) + fadeOut(tween(400)) }
    /**
     * The exit fade ends 100 ms before the enter fade, so the old content is gone before the new
     * content is fully shown.
     */
    val FadeQuickTransition: AnimatedContentTransitionScope<*>.() -> ContentTransform = { fadeIn(tween(300)) togetherWith fadeOut(tween(200)) }
}

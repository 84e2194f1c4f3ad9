/*
 * Wraps a composable so it can be invoked inside an AnimatedVisibilityScope. The invoke extension
 * just calls the wrapped content.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

class StaggeredVisibilityLambda(
    private val content: @Composable () -> Unit,
    variant: Int
) {

    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        content()
    }

}

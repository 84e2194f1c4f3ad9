/*
 * Captures ProgressRing's arguments so the ring can be passed and later invoked as a composable
 * lambda.
 */
package com.torsatec.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class ProgressRingLambda(val progress: Float, val modifier: Modifier, val size: Dp) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ProgressRing(progress, modifier, size)
    }
}

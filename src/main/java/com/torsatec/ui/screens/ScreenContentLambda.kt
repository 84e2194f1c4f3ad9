/*
 * A composable function object that chooses its content by phase. Phase 0 shows ScanButton with
 * callback as its action; any other phase shows SplashScreen with callback as onFinished.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

class ScreenContentLambda(
    private val variant: Int,
    private val phase: Int,
    private val callback: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        when (phase) {
            0 -> ScanButton(callback)
            else -> SplashScreen(onFinished = callback)
        }
    }

}

/*
 * Shows an update dialog over a dimmed full-screen scrim and animates it in and out according to
 * visibleState. The scrim is a black Box at 45% alpha that takes every tap on it and hands it to
 * NoOpAction with no ripple. UpdateDialogContent sits centred inside an AnimatedVisibility on top
 * of it. All constructor values, including visibleState, the callbacks and the coroutine scope,
 * are passed unchanged to UpdateDialogContent.
 */
package com.torsatec.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.main.UpdateDownloadLambda
import kotlinx.coroutines.CoroutineScope

// 退出动画 300ms，缩放 0.85，淡出
// animationSpec = spring(dampingRatio = 0.5f) 入场动画使用了弹簧效果
// animationSpec = tween(400) 入场动画使用了缓动效果，持续时间为 400ms
// initialScale = 0.85f 入场/退出动画的初始/目标缩放比例为 0.85
class UpdateDialogAnimatedContent(
    private val cardColor: Long,
    private val textColor: Long,
    private val accentColor: Long,
    private val secondaryTextColor: Long,
    private val visibleState: MutableState<Boolean>,
    private val onConfirm: UpdateDownloadLambda,
    private val currentVersion: String,
    private val latestVersion: String,
    private val changelogLines: MutableList<String>,
    private val onDismiss: () -> Unit,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Only the card animates. The scrim is outside AnimatedVisibility, so it stays drawn whenever
     * this composable is in the tree, even while visibleState.value is false.
     */
    @Composable
    operator fun invoke() {
        val content: @Composable () -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(
                        interactionSource = remember {
                            // Remembered so the same interaction source survives recomposition;
                            // with indication set to null, taps on the scrim show no visual
                            // feedback.
                            MutableInteractionSource()
                        },
                        indication = null,
                        onClick = NoOpAction
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Setting visibleState.value to false plays the 300 ms shrink-and-fade exit and
                // keeps the card composed until that ends. Setting it to true scales the card up
                // from 0.85 on a spring with damping 0.5, so it briefly overshoots, while alpha
                // rises over 400 ms.
                AnimatedVisibility(
                    visible = visibleState.value,
                    enter = scaleIn(
                        animationSpec = spring(dampingRatio = 0.5f),
                        initialScale = 0.85f
                    ) + fadeIn(animationSpec = tween(400)),
                    exit = scaleOut(
                        animationSpec = tween(300),
                        targetScale = 0.85f
                    ) + fadeOut(animationSpec = tween(300))
                ) {
                    // UpdateDialogContent is drawn inside this AnimatedVisibility, so it follows the
                    // visibility transition. visibleState and the callbacks pass through untouched.
                    UpdateDialogContent(
                        cardColor,
                        textColor,
                        accentColor,
                        secondaryTextColor,
                        visibleState,
                        onConfirm,
                        currentVersion,
                        latestVersion,
                        changelogLines,
                        onDismiss,
                        coroutineScope,
                    ).invoke()
                }
            }
        }
        // 执行可组合内容
        content()
    }
}

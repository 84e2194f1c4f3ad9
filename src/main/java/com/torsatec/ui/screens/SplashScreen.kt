/*
 * Shows a splash screen with a title and a subtitle, animates them in, then fades the whole screen
 * out and calls onFinished. Four Animatable values hold the progress, and a single LaunchedEffect
 * drives them one after another. The layout reads them only inside graphicsLayer blocks.
 * onFinished is the only exit, so the caller must swap screens there.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // remember keeps each Animatable across recompositions, so ongoing animations are not reset to
    // their start values.
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(0.6f) }
    val subtitleAlpha = remember { Animatable(0f) }
    val exitAlpha = remember { Animatable(1f) }

    // Keyed on Unit, the effect starts once when the splash enters composition. Each animateTo
    // suspends until it ends, so the steps run in sequence: 600 + 600 + 600 + 1000 + 500 = 3300 ms
    // before onFinished.
    LaunchedEffect(Unit) {
        alpha.animateTo(1f, tween(600, easing = EaseOutCubic))
        // The title grows from 0.6 to full size only after its fade-in has finished, not at the
        // same time.
        scale.animateTo(1f, tween(600, easing = EaseOutCubic))
        subtitleAlpha.animateTo(1f, tween(600, easing = EaseOutCubic))
        delay(1000)
        exitAlpha.animateTo(0f, tween(500, easing = EaseInCubic))
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = exitAlpha.value }
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "阿木检测",
                modifier = Modifier.graphicsLayer {
                    // Reading the values inside the layer block updates only the layer on each
                    // frame instead of recomposing the Text.
                    this.alpha = alpha.value
                    this.scaleX = scale.value
                    this.scaleY = scale.value
                },
                color = Color(0xFF333333),
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.15.em
            )
            Spacer(modifier = Modifier.height(60.dp))
            Text(
                text = "环境安全检测",
                modifier = Modifier.graphicsLayer { this.alpha = subtitleAlpha.value },
                color = Color(0xFF999999),
                fontSize = 14.sp
            )
        }
    }
}

/*
 * Provides an API-level check and a blur modifier. On API 31 (S) and newer, the blur applies a
 * platform RenderEffect through graphicsLayer. On older versions, where RenderEffect is
 * unavailable, the modifier is returned unchanged.
 */
package com.torsatec.util

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer

fun isAtLeast(api: Int): Boolean = Build.VERSION.SDK_INT >= api

fun Modifier.safeBlur(radius: Float): Modifier {
    return if (isAtLeast(Build.VERSION_CODES.S)) {
        this.graphicsLayer {
            // CLAMP repeats the edge pixels, so the blur does not fade to transparent at the layer
            // edges.
            val effect = RenderEffect.createBlurEffect(
                radius, radius, Shader.TileMode.CLAMP
            )
            renderEffect = effect.asComposeRenderEffect()
        }
    } else this
}

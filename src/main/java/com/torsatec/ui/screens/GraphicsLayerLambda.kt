/*
 * Applies an animated float to a graphics layer as either scale or alpha, chosen by an integer
 * code fixed at construction.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.Unit
import kotlin.jvm.functions.Function1

/** graphicsLayer lambda that applies an animated scale (0, 1) or alpha (other values). */
internal class GraphicsLayerLambda(
    private val animatedValue: Animatable<Float, AnimationVector1D>,
    private val layerProperty: Int,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(layer: GraphicsLayerScope) {
        // Codes 0 and 1 set both scale axes to the same value, so the scaling stays uniform; code
        // 2 and any other code set alpha.
        when (layerProperty) {
            0 -> { layer.scaleX = animatedValue.value; layer.scaleY = animatedValue.value }
            1 -> { layer.scaleX = animatedValue.value; layer.scaleY = animatedValue.value }
            2 -> { layer.alpha = animatedValue.value }
            else -> { layer.alpha = animatedValue.value }
        }
    }
}

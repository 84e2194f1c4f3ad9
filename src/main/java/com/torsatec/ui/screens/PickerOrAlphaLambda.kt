/*
 * One function object carries two unrelated jobs, chosen by kind. Because target and state are
 * untyped and cast inside invoke, the caller must pass the types that each kind expects, or a
 * ClassCastException follows.
 */
package com.torsatec.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

// kind 0 opens the image picker; any other kind applies the animated alpha and scale to a graphics layer
internal class PickerOrAlphaLambda(
    private val kind: Int,
    private val target: Any,
    private val state: Any
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?): Unit {
        when (kind) {
            0 -> {
                // The argument must be a String; the cast only checks its type and the value is
                // ignored.
                p1 as String
                val launcher = target as ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
                launcher.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
                // After the picker is launched, the expanded section is set to null so no section
                // stays open.
                val expandedSection = state as MutableState<String?>
                expandedSection.value = null
            }
            else -> {
                p1 as GraphicsLayerScope
                val alphaAnim = target as Animatable<Float, AnimationVector1D>
                val scaleAnim = state as Animatable<Float, AnimationVector1D>
                // One animatable drives both scaleX and scaleY, so the layer scales evenly.
                p1.alpha = alphaAnim.value
                p1.scaleX = scaleAnim.value
                p1.scaleY = scaleAnim.value
            }
        }
    }
}

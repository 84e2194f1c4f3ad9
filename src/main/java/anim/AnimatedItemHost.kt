/*
 * Each entry's Animatable is remembered and its LaunchedEffect is keyed on Unit, so the fade from
 * 0 to 1 over 300 ms runs only once, when the entry enters composition. For example, index 5 waits
 * 5 × 40 = 200 ms before it starts.
 */
package anim

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

/** Fades list entries in one after another, 40 ms apart by index. */
object AnimatedItemHost {
    @Composable
    fun AnimatedEntry(index: Int, content: @Composable () -> Unit) {
        val alpha = remember { Animatable(0f) }
        LaunchedEffect(Unit) { alpha.animateTo(1f, tween(300, delayMillis = index * 40)) }
        Box(Modifier.alpha(alpha.value)) { content() }
    }
}

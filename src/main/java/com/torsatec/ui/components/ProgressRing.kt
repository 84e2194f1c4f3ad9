/*
 * Shows a progress ring with its percentage centred on top; ProgressRingDrawer paints the arcs and
 * the label is formatted here.
 */
package com.torsatec.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import theme.AppColors

@Composable
fun ProgressRing(progress: Float, modifier: Modifier, size: Dp) {
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // Keying remember on progress reuses the drawer until progress changes.
        Canvas(modifier = Modifier.size(size), onDraw = remember(progress) { ProgressRingDrawer(progress) })
        // progress is a fraction: 0.456 prints 46%.
        Text(text = "%.0f%%".format(progress * 100), color = AppColors.textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/*
 * Paints a progress ring: a full track, then a rounded gradient arc sweeping sweepFraction of a
 * turn over the same bounds, so 0.25 draws a quarter.
 */
package com.torsatec.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import theme.AppColors

class ProgressRingDrawer(val sweepFraction: Float) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Stroke width is 8 dp in pixels.
        val stroke = with(scope) { 8.dp.toPx() }
        // Shrinking by one stroke and offsetting by half keeps strokes inside the canvas: 100 px
        // with an 8 px stroke gives a 92 px arc at offset 4.
        val wh = Size(scope.size.width - stroke, scope.size.height - stroke)
        scope.drawArc(color = Color(0xFFE0E0E0), startAngle = 0f, sweepAngle = 360f, useCenter = false, topLeft = Offset(stroke / 2, stroke / 2), size = wh, style = Stroke(width = stroke))
        // Progress arc starts at the top of the ring
        scope.drawArc(brush = Brush.sweepGradient(listOf(AppColors.ringAccent, AppColors.ringHighlight, AppColors.ringAccent)), startAngle = -90f, sweepAngle = 360f * sweepFraction, useCenter = false, topLeft = Offset(stroke / 2, stroke / 2), size = wh, style = Stroke(width = stroke, cap = StrokeCap.Round))
    }
}

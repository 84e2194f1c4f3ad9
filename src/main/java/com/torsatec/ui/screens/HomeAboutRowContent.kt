/*
 * Draws a full-width header row in which a large bold title fills the free width and a pill-shaped
 * button at the right end calls onAboutClick when tapped. Because the instance is itself a
 * composable lambda, callers can pass it anywhere a @Composable () -> Unit slot is expected.
 */
package com.torsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import theme.AppColors

class HomeAboutRowContent(
    private val onAboutClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "小骨检测",
                modifier = Modifier.weight(1f),
                color = AppColors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.15.em,
            )
            // clip comes before background and clickable, so the grey fill and the touch ripple
            // both stay inside the circle. padding comes last, so it sits inside the clickable
            // area and enlarges the tap target.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0xFFEEEEEE))
                    .clickable(onClick = onAboutClick)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text = "关于",
                    color = AppColors.textSecondary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/*
 * Draws a title bar as a composable function object, showing a bold 26sp title. The title can be
 * preceded by a back icon that calls onBackClick, and showBackButton decides whether that icon
 * appears when the instance is built.
 */
package com.torsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppColors

private class SettingsTopBarContent(
    private val showBackButton: Boolean,
    private val onBackClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When showBackButton is false, neither the icon box nor its spacer is emitted, so the
            // title starts at the row's leading edge.
            if (showBackButton) {
                // The fixed 36dp box gives a tap area larger than the icon and centres the icon
                // inside it. clickable follows size, so the whole 36dp square responds to taps.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clickable(onClick = onBackClick),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = AppColors.textPrimary,
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = "设置",
                color = AppColors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

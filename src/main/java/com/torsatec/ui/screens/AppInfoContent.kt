/*
 * Renders the app information section: a semibold 18sp heading in the primary text color, an 8dp
 * gap, and then AppInfoCard with the signature string this instance holds.
 */
package com.torsatec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import theme.AppColors

/**
 * The signature is a private val set at construction, so showing a different value needs a new
 * instance.
 */
class AppInfoContent(private val appSignature: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = "应用信息",
            color = AppColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(8.dp))
        AppInfoCard(appSignature)
    }
}

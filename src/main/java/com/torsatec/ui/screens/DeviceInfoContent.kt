/*
 * Renders a device-details section as a composable function object. It shows a semibold 18sp
 * heading, then an 8dp gap, then DeviceInfoGrid fed the four strings held by the instance.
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

private class DeviceInfoContent(
    private val model: String,
    private val kernel: String,
    private val osVersion: String,
    private val securityPatch: String,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(
            text = "设备信息",
            color = AppColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The four values are passed positionally in constructor order, so DeviceInfoGrid's
        // parameter order has to match it or fields would be swapped.
        DeviceInfoGrid(model, kernel, osVersion, securityPatch)
    }
}

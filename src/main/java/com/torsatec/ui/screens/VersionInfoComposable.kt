/*
 * Builds the version row followed by two contact rows, separated by dividers. The version comes
 * from the package manager for this app's own package.
 */
package com.torsatec.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

internal val VersionInfoComposable: @Composable () -> Unit = {
    val ctx = LocalContext.current
    val versionName = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0.9"
    } catch (e: Throwable) { "1.0.9" }
    SettingsRow(icon = Icons.Outlined.Info, title = "版本信息", subtitle = versionName, true)
    SettingsDivider()
    ContactRow(Icons.Outlined.Chat, "QQ交流", "10000001", "https://qm.qq.com/q/example", ctx)
    SettingsDivider()
    ContactRow(Icons.AutoMirrored.Filled.Send, "Telegram", "@amu_dev", "https://t.me/amu_dev", ctx)
}

/*
 * Builds a settings row from a person icon, a fixed title and a fixed author subtitle, passed
 * straight to SettingsRow.
 */
package com.torsatec.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.Composable

internal val AuthorInfoComposable: @Composable () -> Unit = {
    SettingsRow(
        icon = Icons.Outlined.Person,
        title = "作者信息",
        subtitle = "阿木"
    )
}

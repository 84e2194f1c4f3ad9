/*
 * Picks a composable by number: kind 0 draws AnnouncementCard, and any other value, negative
 * included, draws SettingsDivider.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

internal class DelegatingComposable(private val kind: Int) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> AnnouncementCard()
            else -> SettingsDivider()
        }
    }
}

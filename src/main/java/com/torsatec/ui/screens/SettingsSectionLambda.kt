package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

/**
 * Contents of the settings sections that ComposableSingletonLambda puts into a SectionCard.
 */
internal object SettingsSectionLambda {
    // Neither AppSettings nor either settings version holds a detection setting, so this section
    // has no rows.
    val detectionSettings: @Composable () -> Unit = {}

    val about: @Composable () -> Unit = {
        VersionInfoComposable()
        SettingsDivider()
        AuthorInfoComposable()
    }
}

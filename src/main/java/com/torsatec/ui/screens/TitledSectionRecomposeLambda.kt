package com.torsatec.ui.screens

import androidx.compose.runtime.Composable

/**
 * Holds SectionCard's arguments so the section can be invoked later as a composable.
 */
class TitledSectionRecomposeLambda(private val title: String, private val content: @Composable () -> Unit) {
    @Composable
    operator fun invoke() {
        SectionCard(title, content)
    }
}

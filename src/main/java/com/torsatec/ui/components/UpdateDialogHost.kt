package com.torsatec.ui.components

import androidx.compose.runtime.Composable
import app.main.UpdateDownloadLambda
import dialogs.ReleaseNotesDialogHost

/**
 * Runs ReleaseNotesDialogHost. Here the changelog arrives as one String.
 */
class UpdateDialogHost(
    private val currentVersion: String,
    private val latestVersion: String,
    private val changelog: String,
    private val onDismiss: () -> Unit,
    private val onConfirm: UpdateDownloadLambda,
    private val changed: Int
) {
    /**
     * The changed value stored at construction is unused; Compose tracks changes itself.
     */
    @Composable
    operator fun invoke() {
        val content: @Composable () -> Unit = {
            ReleaseNotesDialogHost(
                currentVersion,
                latestVersion,
                changelog,
                onDismiss,
                onConfirm
            )
        }
        content()
    }
}

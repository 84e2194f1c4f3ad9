package com.torsatec.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import app.main.UpdateDownloadLambda
import dialog.AnimatedItemHost

/**
 * Runs AnimatedItemHost on a supplied composer. Here the changelog arrives as one String.
 */
class UpdateDialogHost(
    private val currentVersion: String,
    private val latestVersion: String,
    private val changelog: String,
    private val onDismiss: () -> Unit,
    private val onConfirm: UpdateDownloadLambda,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The incoming flags are ignored. Only the changed value stored at construction is passed on.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, flags: Int) {
        val content: @Composable () -> Unit = {
            AnimatedItemHost(
                currentVersion,
                latestVersion,
                changelog,
                onDismiss,
                onConfirm
            )
        }
        // 以传入的 Composer 重新执行，并强制重组
        (content as (Composer, Int) -> Unit).invoke(composer, changed or 1)
    }
}

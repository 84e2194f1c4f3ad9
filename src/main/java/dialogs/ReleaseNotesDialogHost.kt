package dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.main.UpdateDownloadLambda
import com.torsatec.ui.components.DelayedStateSetter
import com.torsatec.ui.components.UpdateDialogAnimatedContent
import theme.AppColors

/**
 * The release-notes dialog: the card starts hidden and is shown 30 ms after the dialog enters the
 * composition, so it animates in; the changelog is shown one line per row.
 */
@Composable
fun ReleaseNotesDialogHost(
    currentVersion: String,
    remoteVersion: String,
    changelog: String,
    onDismiss: () -> Unit,
    onDownload: UpdateDownloadLambda,
) {
    val visibleState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        DelayedStateSetter(visibleState).run()
    }
    UpdateDialogAnimatedContent(
        AppColors.card.value.toLong(),
        AppColors.text.value.toLong(),
        AppColors.accent.value.toLong(),
        AppColors.textSecondary.value.toLong(),
        visibleState,
        onDownload,
        currentVersion,
        remoteVersion,
        changelog.lines().toMutableList(),
        onDismiss,
        scope
    )()
}

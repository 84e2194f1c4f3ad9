package app.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.torsatec.util.UpdateInfo

// Mode 0, the only mode, opens the update download link and hides the dialog
class UpdateDownloadLambda(
    private val context: Context,
    private val updateInfoState: MutableState<UpdateInfo?>,
    private val showDialogState: MutableState<Boolean>,
    private val mode: Int,
) : Function0<Unit> {

    override fun invoke(): Unit {
        when (mode) {
            0 -> {
                // The dialog flag is reset even when no app can open the link, because that
                // exception is swallowed.
                try {
                    // Mode 0 requires updateInfoState to hold non-null update info; only
                    // ActivityNotFoundException is caught.
                    val info = updateInfoState.value!!
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // no-op
                }
                showDialogState.value = false
            }
        }
    }
}

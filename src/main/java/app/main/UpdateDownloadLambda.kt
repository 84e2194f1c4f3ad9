package app.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.torsatec.util.UpdateInfo

// Mode 0, the only mode, opens the update download link and hides the dialog
class UpdateDownloadLambda(
    private val trackJob: kotlin.Any,
    private val source: kotlin.Any?,
    private val stopOnError: kotlin.Any,
    private val mode: Int,
) : Function0<Unit> {

    override fun invoke(): Unit {
        val mode = this.mode
        val source = this.source
        val trackJob = this.trackJob
        val stopOnError = this.stopOnError
        when (mode) {
            0 -> {
                // The dialog flag is reset even when no app can open the link, because that
                // exception is swallowed.
                try {
                    // Mode 0 requires source to hold non-null update info; only
                    // ActivityNotFoundException is caught.
                    val info = (source as MutableState<UpdateInfo?>).value!!
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                    (trackJob as Context).startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // no-op
                }
                (stopOnError as MutableState<Boolean>).value = false
                return Unit
            }
        }
    }
}

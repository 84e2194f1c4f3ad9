/*
 * Handles the result of an image pick. For a non-null URI it tries to keep read access across
 * restarts, stores the URI and the "custom" theme in both Compose state and AppSettings, saves the
 * current opacity, and then reports the URI and opacity through onPicked. A null URI changes
 * nothing.
 */
package com.torsatec.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.torsatec.util.AppSettings

class BackgroundPickCallback(
    private val context: Context,
    private val onPicked: (String, Float) -> Unit,
    private val uriState: MutableState<String?>,
    private val themeState: MutableState<String>,
    private val opacityState: MutableFloatState
) : (Uri?) -> Unit {

    override fun invoke(uri: Uri?) {
        uri?.let {
            try {
                // A failure to take the persistable permission is swallowed, and the steps below
                // still run.
                context.contentResolver.takePersistableUriPermission(
                    it,
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (_: Exception) {}
            uriState.value = it.toString()
            AppSettings.bgImageUri = it.toString()
            AppSettings.themeMode = "custom"
            themeState.value = "custom"
            // Opacity is only read here, so the saved value matches the state at pick time.
            AppSettings.bgOpacity = opacityState.floatValue
            onPicked(it.toString(), opacityState.floatValue)
        }
    }

}

/*
 * Fills the version state from the installed package, then asks UpdateChecker on the IO dispatcher
 * whether a newer release exists.
 */
package app.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torsatec.util.UpdateChecker
import com.torsatec.util.UpdateInfo

class VersionLoadLambda(
    private val context: Context,
    private val versionState: MutableState<String>,
    private val updateInfoState: MutableState<UpdateInfo?>,
    private val updateAvailable: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // This literal is kept if the package lookup throws or returns a null versionName.
        var version = "1.0.9"
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            version = info.versionName ?: version
        } catch (_: Exception) {
        }
        versionState.value = version
        val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { UpdateChecker.checkForUpdate(versionState.value) }
        // A null result leaves both update states as they were, so an earlier true flag is not
        // cleared here.
        if (result != null) {
            updateInfoState.value = result
            updateAvailable.value = true
        }
    }
}

package app.main

import androidx.compose.runtime.MutableState
import com.torsatec.guard.NavigationStateStore

// Modes 0 and 1 return to the main screen, 2 clears a flag, 3 toggles the theme section, others the language section
class NavResetLambda(
    private val state: MutableState<kotlin.Any?>,
    private val mode: Int,
) : Function0<Unit> {

    override fun invoke() {
        when (mode) {
            0, 1 -> {
                // Saved navigation state is cleared whenever the app returns to Main.
                NavigationStateStore.clear()
                state.value = Screen.Home
            }
            2 -> state.value = false
            // Selecting the open section again closes it: "theme" becomes null, anything else
            // becomes "theme".
            3 -> state.value = if (state.value == "theme") null else "theme"
            else -> state.value = if (state.value == "lang") null else "lang"
        }
    }
}

/*
 * Wraps the app content in AppTheme: mode 0 draws MainApp, and other modes first pick dark or
 * light.
 */
package app.main

import androidx.compose.runtime.Composable
import app.theme.AppTheme
import com.torsatec.MainActivity
import com.torsatec.util.AppSettings

class ThemeContentLambda(
    private val activity: MainActivity,
    private val mode: Int,
) {
    @Composable
    operator fun invoke() {
        when (mode) {
            0 -> MainApp(onThemeChanged = { activity.recreate() }, onLangChanged = { activity.recreate() })
            else -> {
                val themeMode = AppSettings.themeMode
                // A stored "light" or "dark" value wins, and any other value follows isSystemDark.
                val darkTheme = when (themeMode) {
                    "light" -> false
                    "dark" -> true
                    else -> activity.isSystemDark()
                }
                AppTheme(darkTheme = darkTheme) {
                    // Re-enters in mode 0 so MainApp renders inside the theme, and any theme or
                    // language change recreates the activity.
                    ThemeContentLambda(activity, 0)()
                }
            }
        }
    }
}

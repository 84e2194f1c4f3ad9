package theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * The app's palette. AppTheme sets [dark] before any screen reads a colour; the status colours
 * used by the Java rules (fix/UiColors) are fields holding the packed colour as a long.
 */
object AppColors {
    var dark = false
    /** Set by MainScaffoldContent while it draws the custom background image behind the tabs. */
    var backgroundImage by mutableStateOf(false)

    @JvmField val pass = Color(0xFF43A047).value.toLong()
    @JvmField val passText = Color(0xFF2E7D32).value.toLong()
    @JvmField val passBackground = Color(0xFFE8F5E9).value.toLong()
    @JvmField val warning = Color(0xFFFB8C00).value.toLong()
    @JvmField val fail = Color(0xFFE53935).value.toLong()
    @JvmField val failBackground = Color(0xFFFFEBEE).value.toLong()

    val safe get() = Color(pass.toULong())
    val statusPass get() = safe
    val statusWarning get() = Color(warning.toULong())
    val danger get() = Color(fail.toULong())
    val statusFail get() = danger

    val accent get() = if (dark) Color(0xFF64B5F6) else Color(0xFF1E88E5)
    val accentColor get() = accent
    val accentStart get() = accent
    val accentEnd get() = Color(0xFF7C4DFF)
    val ringAccent get() = accent
    val ringHighlight get() = Color(0xFF90CAF9)
    val navSelected get() = accent
    val iconTint get() = accent
    val surfaceTint get() = accent.copy(alpha = 0.08f)
    val navIndicator get() = accent.copy(alpha = 0.16f)

    val background get() = if (dark) Color(0xFF121212) else Color(0xFFF5F6FA)
    // The tab screens' own backgrounds: clear while the custom image is drawn behind them.
    val bg get() = if (backgroundImage) Color.Transparent else background
    val screenBackground get() = bg
    val card get() = if (dark) Color(0xFF1E1E1E) else Color.White
    val cardBackground get() = card
    val barBackground get() = card
    val rowBackground get() = card
    val rowInactive get() = card
    val rowActive get() = if (dark) Color(0xFF263238) else Color(0xFFE3F2FD)
    val divider get() = if (dark) Color(0xFF333333) else Color(0xFFE0E0E0)

    val text get() = if (dark) Color(0xFFEEEEEE) else Color(0xFF212121)
    val textPrimary get() = text
    val textColor get() = text
    val valueTextColor get() = text
    val textSecondary get() = if (dark) Color(0xFFB0B0B0) else Color(0xFF757575)
    val muted get() = textSecondary
    val dim get() = textSecondary
    val labelTextColor get() = textSecondary
    val navUnselected get() = textSecondary
    val textTertiary get() = Color(0xFF9E9E9E)
}

val ScreenBackground get() = AppColors.background

/*
 * Picks Material's dark or light default scheme, and sets AppColors.dark first so that colours
 * read while content composes match the theme.
 */
package app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import theme.AppColors

@Composable
fun AppTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    AppColors.dark = darkTheme
    MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(), content = content)
}

/*
 * Fills the scaffold's inner area with an optional full-size background image and, above it, the
 * screen for the selected tab, crossfading when the index changes. All state comes from
 * caller-owned MutableState parameters. Settings writes the image URL and alpha, and Home writes
 * the tab index, scan count and screen. Starting a scan clears the stored navigation state before
 * switching to the Scan screen.
 */
package app.main

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter
import com.torsatec.guard.NavigationStateStore
import com.torsatec.ui.screens.HomeScreen
import com.torsatec.ui.screens.SettingsScreen
import com.torsatec.util.AppSettings
import theme.AppColors

@Composable
fun MainScaffoldContent(paddingValues: PaddingValues, imageUrl: MutableState<String?>, imageAlpha: MutableState<Float>, tabIndex: MutableIntState, onThemeChanged: () -> Unit, onLangChanged: () -> Unit, scanCount: MutableState<Int>, screenState: MutableState<Screen>) {
    Box(modifier = Modifier.padding(paddingValues).fillMaxSize(), contentAlignment = Alignment.Center) {
        // Drawn first so the tab content sits on top of it. Nothing is drawn while the URL is
        // null. Settings set the URL and alpha through onBackgroundChanged. In the custom theme the
        // tab screens' backgrounds are clear so the image shows through them.
        SideEffect { AppColors.backgroundImage = imageUrl.value != null && AppSettings.themeMode == AppSettings.THEME_CUSTOM }
        // Crop fills the box and keeps the aspect ratio, cutting off overflow. The alpha from
        // settings dims the image.
        imageUrl.value?.let { Image(painter = rememberAsyncImagePainter(it), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = imageAlpha.value) }
        // Index 0 shows Home, 1 shows Settings, and any other value shows nothing. Home's first
        // callback jumps to tab 1, and its trailing lambda counts a scan and switches to the Scan
        // screen.
        AnimatedContent(targetState = tabIndex.intValue, modifier = Modifier.fillMaxSize(), transitionSpec = { ContentTransitions.FadeTransition(this) }, label = "TabSwitch") { tab ->
            when (tab) { 0 -> HomeScreen({ tabIndex.intValue = 1 }) { scanCount.value++; NavigationStateStore.clear(); screenState.value = Screen.Scan }; 1 -> SettingsScreen(false, {}, onThemeChanged = onThemeChanged, onLanguageChanged = onLangChanged, onBackgroundChanged = { uri, opacity -> imageUrl.value = uri; imageAlpha.value = opacity }); else -> {} }
        }
    }
}

package app.main

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.torsatec.guard.NavigationStateStore
import com.torsatec.ui.screens.DetectionViewModel
import com.torsatec.ui.screens.ResultScreen
import com.torsatec.ui.screens.ScanScreen
import com.torsatec.ui.screens.SplashScreen
import com.torsatec.util.AppSettings
import com.torsatec.util.UpdateInfo
import dialogs.ReleaseNotesDialogHost
import theme.ScreenBackground

/**
 * Composable holding all top-level navigation state in remembered MutableState objects; the state
 * objects themselves, not their values, go to helpers such as saveResult and MainScaffoldContent
 * so those helpers can write back and trigger recomposition.
 */
@Composable
fun MainApp(onThemeChanged: () -> Unit, onLangChanged: () -> Unit) {
    // Kept as a state object because saveResult, NavResetLambda and MainScaffoldContent all
    // receive it, while the delegate below feeds the when.
    val screenState = remember { mutableStateOf(NavigationStateStore.initialScreen(Screen.Splash)) }
    var screen by screenState
    // Index into tabs, so 0 selects the first entry.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Nullable, so the Result screen falls back to an empty list.
    val resultsState = remember { mutableStateOf<List<RuleResult>?>(NavigationStateStore.initialResults(listOf())) }
    val elapsedState = remember { mutableStateOf(NavigationStateStore.initialElapsed(0L)) }
    // Its value keys the Scan branch, so any change discards that branch's ViewModel and restarts
    // detection.
    val scanKeyState = remember { mutableStateOf(0) }
    val scanKey by scanKeyState
    val updateInfoState = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateInfo by updateInfoState
    val showUpdateDialogState = remember { mutableStateOf(false) }
    var showUpdateDialog by showUpdateDialogState
    // Shows "1.0" until VersionLoadLambda, which receives this state, sets it.
    val currentVersionState = remember { mutableStateOf("1.0") }
    val currentVersion by currentVersionState

    val context = LocalContext.current

    // 背景壁纸：从 AppSettings 初始化
    val bgImageUri = remember { mutableStateOf(AppSettings.bgImageUri) }
    val bgOpacity = remember { mutableStateOf(AppSettings.bgOpacity) }

    // Remembered so the tab list is built once rather than on every recomposition.
    val tabs = remember {
        listOf(
            TabItem("主页", Icons.Default.Home),
            TabItem("设置", Icons.Default.Settings)
        )
    }

    // 读取当前版本号，再检查更新；有新版本时设置 updateInfo 并打开更新对话框
    LaunchedEffect(Unit) {
        // The lambda is built and invoked at once; the Unit key runs it a single time while
        // MainApp stays composed.
        VersionLoadLambda(context, currentVersionState, updateInfoState, showUpdateDialogState)()
    }

    // The Box lets the update dialog draw above whichever screen is active.
    Box(modifier = Modifier.fillMaxSize()) {
        when (screen) {
            Screen.Splash -> SplashScreen(
                onFinished = { screen = Screen.Home }
            )
            Screen.Home -> {
                Scaffold(
                    containerColor = ScreenBackground,
                    bottomBar = {
                        BottomBarContent(tabs, selectedTab)
                    }
                ) { padding ->
                    MainScaffoldContent(padding, bgImageUri, bgOpacity, selectedTab, onThemeChanged, onLangChanged, scanKeyState, screenState)
                }
            }
            Screen.Scan -> {
                // scanKey 变化时重建检测页与 ViewModel
                key(scanKey) {
                    // Because remember sits inside key, each new scanKey value yields a fresh
                    // ViewModel.
                    val vm = remember { DetectionViewModel() }
                    // The target state is a constant Unit, so the content is never swapped.
                    AnimatedContent(
                        targetState = Unit,
                        transitionSpec = ContentTransitions.SlideTransition,
                        label = "ScanTransition"
                    ) {
                        // saveResult receives the results, elapsed time and screen states so the
                        // end of a scan can store its output and navigate.
                        ScanScreen(vm, onScanEnd = saveResult(resultsState, elapsedState, screenState))
                    }
                    val scanContext = LocalContext.current
                    // The effect lives inside the key group, so it starts detection once per
                    // scanKey value.
                    LaunchedEffect(Unit) {
                        vm.startDetection(scanContext)
                    }
                }
            }
            Screen.Result -> {
                AnimatedContent(
                    targetState = Unit,
                    transitionSpec = ContentTransitions.FadeTransition,
                    label = "ResultTransition"
                ) {
                    // NavResetLambda expects MutableState<Any?>, so the typed screen state is
                    // cast, and the unchecked-cast warning is suppressed.
                    @Suppress("UNCHECKED_CAST")
                    ResultScreen(resultsState.value ?: listOf(), elapsedState.value, onBack = NavResetLambda(screenState as MutableState<Any?>, 0))
                }
            }
        }

        // The dialog needs both the flag and non-null update data.
        if (showUpdateDialog && updateInfo != null) {
            // updateInfo is a delegated var, so it cannot be smart-cast.
            val info = updateInfo!!
            // Dismissing only clears the flag and keeps updateInfo, so the dialog does not return
            // unless the flag is set again.
            ReleaseNotesDialogHost(
                currentVersion = currentVersion,
                remoteVersion = info.version,
                changelog = info.changelog,
                onDismiss = { showUpdateDialog = false },
                // Opens info.downloadUrl, then clears showUpdateDialog.
                onDownload = UpdateDownloadLambda(context, updateInfoState, showUpdateDialogState, 0)
            )
        }
    }
}

/*
 * Sets up the app's single activity. On creation it initializes AppSettings, applies the stored
 * language, turns on edge-to-edge drawing, and hosts the Compose UI from ThemeContentLambda.
 * applyLocale must run after AppSettings.init because it reads AppSettings.language. The Compose
 * host reuses a ComposeView already at the content root, or builds a new one and registers the
 * activity as view-tree owner before setContentView.
 */
package com.torsatec

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.main.ThemeContentLambda
import com.torsatec.util.AppSettings
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * 根据用户设置动态切换应用语言，
     * 手动覆写 Activity 与 Application Context 的 Resources 配置。
     */
    private fun applyLocale() {
        val localeTag = AppSettings.language
        // "system" leaves the device locale untouched. Unknown tags also return early through the
        // else branch, so a value like "fr" changes nothing.
        if (localeTag == "system") return
        val locale: Locale = when (localeTag) {
            "zh" -> Locale.CHINESE
            "en" -> Locale.ENGLISH
            "ja" -> Locale.JAPANESE
            "ko" -> Locale.KOREAN
            else -> return
        }
        // 更新 Activity 的 Resources 实例
        val configuration = resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
        // 同步更新 Application Context 的 Resources
        val appResources = applicationContext.resources
        // The application context has its own Resources, so it is updated too; without this,
        // strings loaded through applicationContext would keep the old language.
        val appConfiguration = appResources.configuration
        appConfiguration.setLocale(locale)
        @Suppress("DEPRECATION")
        appResources.updateConfiguration(
            appConfiguration,
            appResources.displayMetrics
        )
    }

    @Composable
    fun isSystemDark(): Boolean {
        val currentConfiguration = resources.configuration
        // uiMode packs several flags. Masking with UI_MODE_NIGHT_MASK keeps only the night bits,
        // so only UI_MODE_NIGHT_YES returns true, while NIGHT_NO and NIGHT_UNDEFINED return false.
        return (currentConfiguration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化 AppSettings 单例
        AppSettings.init(applicationContext)

        // 应用用户设置的语言
        applyLocale()

        // 系统栏样式：状态栏透明，导航栏使用默认遮罩色
        val statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle)

        // 设置 Compose 内容：复用已有的 ComposeView，否则新建并挂载到窗口
        val content = @Composable { ThemeContentLambda(this, 1)() }
        // Only the first child of android.R.id.content is checked. If it is missing or is not a
        // ComposeView, the safe cast yields null and a new view is built.
        val existingView = window.decorView
            .findViewById<ViewGroup>(android.R.id.content)
            ?.getChildAt(0) as? ComposeView
        if (existingView != null) {
            existingView.setParentCompositionContext(null)
            existingView.setContent(content)
        } else {
            val composeView = ComposeView(this)
            composeView.setParentCompositionContext(null)
            composeView.setContent(content)
            val windowDecorView = window.decorView
            // Each owner is set only when none is found, so owners already present on the decor
            // view are kept; Compose looks these owners up from the view tree.
            if (windowDecorView.findViewTreeLifecycleOwner() == null) {
                windowDecorView.setViewTreeLifecycleOwner(this)
            }
            if (windowDecorView.findViewTreeViewModelStoreOwner() == null) {
                windowDecorView.setViewTreeViewModelStoreOwner(this)
            }
            if (windowDecorView.findViewTreeSavedStateRegistryOwner() == null) {
                windowDecorView.setViewTreeSavedStateRegistryOwner(this)
            }
            setContentView(composeView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}

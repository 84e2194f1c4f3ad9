/*
 * Renders a display-settings card with a theme row and a language row, and each row toggles an
 * animated options panel. Both rows share one expandedSection state that holds "theme", "lang" or
 * null, so at most one panel is open at a time. The caller owns every state passed in. This class
 * reads and writes that state and passes the theme, picker and language callbacks on to the
 * panels, which animate through the stored ColumnScope.
 */
package com.torsatec.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Unit
import kotlin.jvm.functions.Function2
import theme.AppColors

/** 显示设置卡片内容 */
internal class SettingsCardContent(
    private val scope: ColumnScope,
    private val themeMode: MutableState<String>,
    private val expandedSection: MutableState<String?>,
    private val onThemeChanged: () -> Unit,
    private val imagePicker: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>,
    private val customImageUri: MutableState<String?>,
    private val onOpacityChange: (String?, Float) -> Unit,
    private val opacity: MutableFloatState,
    private val languageCode: MutableState<String>,
    private val onLanguageChanged: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Labels are recomputed from the current state on each recomposition; an unrecognised
        // theme value shows the same label as "system".
        SectionCard(sectionTitle = "显示设置") {
            // 主题模式
            val themeLabel = when (themeMode.value) {
                "dark" -> "深色"
                "light" -> "浅色"
                "system" -> "跟随系统"
                "custom" -> "自定义图片"
                else -> "跟随系统"
            }
            // Tapping closes the theme panel if it is open; otherwise it sets the key to "theme",
            // which also collapses an open language panel.
            SettingsRow(
                icon = Icons.Outlined.Palette,
                title = "主题模式",
                subtitle = themeLabel,
                true,
                onClick = { expandedSection.value = if (expandedSection.value == "theme") null else "theme" },
            )

            // Uses the ColumnScope overload through the stored scope, expanding and shrinking
            // vertically over 250 ms.
            scope.AnimatedVisibility(
                visible = expandedSection.value == "theme",
                enter = expandVertically(animationSpec = tween(250)),
                exit = shrinkVertically(animationSpec = tween(250)),
            ) {
                // A new panel object is built each time this block composes and is invoked at
                // once; it gets the shared expansion state and the picker launcher.
                ThemeOptionsPanel(onClick = onThemeChanged, themeState = themeMode,
                    expandedSection = expandedSection, launcher = imagePicker).run { invoke() }
            }
            // 图片透明度
            if (themeMode.value == "custom" && customImageUri.value != null) {
                // The opacity row appears only in custom mode with an image set; a null URI hides
                // it even when custom is selected.
                Row(
                    modifier = Modifier.padding(start = 50.dp, end = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("透明度", color = AppColors.labelTextColor, fontSize = 13.sp)
                    Spacer(Modifier.width(8.dp))
                    // The local state is written first so the thumb follows the drag, and then the
                    // callback gets the current URI and value. For example, dragging to 0.3 calls
                    // onOpacityChange(uri, 0.3); the range holds opacity between 0.05 and 0.6.
                    Slider(
                        value = opacity.floatValue,
                        onValueChange = { nValue ->
                            opacity.floatValue = nValue
                            onOpacityChange(customImageUri.value, nValue)
                        },
                        modifier = Modifier.weight(1f),
                        valueRange = 0.05f..0.6f,
                        colors = SliderDefaults.colors(thumbColor = AppColors.accentColor, activeTrackColor = AppColors.accentColor),
                    )
                    // Shows one decimal, so 0.27 displays as 0.3; the decimal separator follows
                    // the default locale.
                    Text("%.1f".format(opacity.floatValue), modifier = Modifier.width(32.dp), color = AppColors.valueTextColor, fontSize = 13.sp)
                }
            }

            SettingsDivider()

            // 语言设置
            val languageLabel = when (languageCode.value) {
                "zh" -> "中文"
                "en" -> "English"
                "ja" -> "日本語"
                "ko" -> "한국어"
                else -> "跟随系统"
            }
            // Uses the same toggle as the theme row but with the "lang" key; any code other than
            // the four listed shows the follow-system label.
            SettingsRow(
                icon = Icons.Outlined.Language,
                title = "语言设置",
                subtitle = languageLabel,
                true,
                onClick = { expandedSection.value = if (expandedSection.value == "lang") null else "lang" },
            )

            scope.AnimatedVisibility(
                visible = expandedSection.value == "lang",
                enter = expandVertically(animationSpec = tween(250)),
                exit = shrinkVertically(animationSpec = tween(250)),
            ) {
                // Built and invoked anew like the theme panel, and also given the shared expansion
                // state.
                LanguageOptionsPanel(onClick = onLanguageChanged,
                    selectedLanguage = languageCode, expandedSection = expandedSection).run { invoke() }
            }

        }
    }
}

/*
 * Keeps app settings in one private SharedPreferences file. Each getter and setter goes straight
 * to prefs, so init must run first. Setters use apply, which queues the disk write while later
 * reads in the process see the new value at once. The constants name the keys and the accepted
 * values; LANG_ZH_CN and the STYLE names are aliases of other constants.
 */
package com.torsatec.util

import android.content.Context
import android.content.SharedPreferences

object AppSettings {
    private const val PREFS_NAME = "kestrel_settings"
    const val KEY_THEME = "theme_mode"
    const val KEY_LANGUAGE = "language"
    const val KEY_BG_IMAGE = "bg_image_uri"
    const val KEY_BG_OPACITY = "bg_opacity"

    const val LANG_SYSTEM = "system"
    const val LANG_ZH = "zh"
    const val LANG_EN = "en"
    const val LANG_KO = "ko"
    const val LANG_JA = "ja"
    const val LANG_ZH_CN = LANG_ZH
    const val LANG_ZH_TW = "zh-TW"

    const val THEME_SYSTEM = "system"
    const val THEME_DARK = "dark"
    const val THEME_LIGHT = "light"
    const val THEME_CUSTOM = "custom"
    const val STYLE_MUJOU_HAIKU = THEME_LIGHT
    const val STYLE_MUJOU_ANIME = THEME_DARK
    const val STYLE_CUSTOM_IMAGE = THEME_CUSTOM

    /**
     * Reading or writing any property before init throws UninitializedPropertyAccessException,
     * because prefs is lateinit.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    var themeMode: String
        get() = prefs.getString(KEY_THEME, THEME_SYSTEM) ?: THEME_SYSTEM
        set(value) = prefs.edit().putString(KEY_THEME, value).apply()

    var language: String
        get() = prefs.getString(KEY_LANGUAGE, LANG_SYSTEM) ?: LANG_SYSTEM
        set(value) = prefs.edit().putString(KEY_LANGUAGE, value).apply()

    /**
     * Null means no image is set. Writing null with putString removes the key.
     */
    var bgImageUri: String?
        get() = prefs.getString(KEY_BG_IMAGE, null)
        set(value) = prefs.edit().putString(KEY_BG_IMAGE, value).apply()

    /**
     * Returns 0.3 when no opacity has been saved.
     */
    var bgOpacity: Float
        get() = prefs.getFloat(KEY_BG_OPACITY, 0.3f)
        set(value) = prefs.edit().putFloat(KEY_BG_OPACITY, value).apply()
}

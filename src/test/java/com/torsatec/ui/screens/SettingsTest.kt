/*
 * Walks MainActivity's settings screen as a user would and checks what each choice saves in
 * AppSettings and shows on screen. It covers dark theme and language surviving the activity
 * recreate, a picked image drawn under the tabs at the slider's opacity, contact rows that open or
 * copy their link, and theme choice against the night qualifier. Each settings test first lets the
 * launch scan finish, goes back to Home and taps 设置. The controller kept in app is torn down after
 * each test. Colours are read from bitmaps drawn in native graphics mode at a fixed device size.
 */
package com.torsatec.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import com.torsatec.MainActivity
import com.torsatec.ScreenTree
import com.torsatec.guard.NavigationStateStore
import com.torsatec.util.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import theme.AppColors
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsTest {
    /**
     * This holds the controller, not the activity, because a theme or language choice recreates
     * the activity and app.get() then returns the new one.
     */
    private lateinit var app: ActivityController<MainActivity>

    @After
    fun close() {
        // Only tests that went through openSettings set app; the defaults test builds and destroys
        // its own controllers.
        if (::app.isInitialized) app.pause().stop().destroy()
        // Lets the frame the screens last asked for run, or the next test's animations wait for it.
        ScreenTree.idle(100)
    }

    private fun untilResult(activity: Activity) {
        // Allows 40 s of real time, since the launch scan must finish before the Result screen
        // shows its duration line.
        val texts = ScreenTree.idleUntil(activity, 40_000) { it.any { t -> t.startsWith("检测耗时") } }
        assertTrue(texts.toString(), texts.any { it.startsWith("检测耗时") })
    }

    /** As a user gets there: the start's own scan runs to its Result, back leads to Home, and 设置 is tapped there. */
    private fun openSettings(): Activity {
        // Cleared before launch so the activity starts fresh and is not restored from navigation
        // state kept by an earlier test.
        NavigationStateStore.clear()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = app.get()
        untilResult(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        ScreenTree.idleUntil(activity, 5_000) { "设置" in it }
        ScreenTree.click(activity, "设置")
        assertTrue("主题模式" in ScreenTree.idleUntil(activity, 5_000) { "主题模式" in it })
        return activity
    }

    /** Opens the display card's [row] and taps [option] in it; a theme or language choice recreates the activity meanwhile. */
    private fun choose(activity: Activity, row: String, option: String) {
        ScreenTree.click(activity, row)
        // 400 ms lets the row's options appear before the option is looked up and tapped.
        ScreenTree.idle(400)
        ScreenTree.click(activity, option)
        ScreenTree.idle(100)
    }

    /** The screen's colour at the left edge, halfway down: the screen's own background there. */
    private fun edgePixel(activity: Activity): Int {
        val view = activity.window.decorView
        // Draws the whole decor view into an ARGB bitmap; the class's NATIVE graphics mode makes
        // the real pixels available.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(8, view.height / 2)
    }

    @Test
    fun darkIsSavedAndTheRecreatedScreensAreDark() {
        val first = openSettings()
        choose(first, "主题模式", "深色")
        assertEquals("dark", AppSettings.themeMode)
        val again = app.get()
        // The controller now holds the recreated activity, so it must differ from the one the
        // choice was made in.
        assertNotSame(first, again)
        // The recreated activity shows Home and starts no new scan.
        assertTrue("型号" in ScreenTree.idleUntil(again, 5_000) { "型号" in it })
        // A further second gives a scan time to start, if the recreate were to start one, before
        // the texts are checked.
        ScreenTree.idle(1_000)
        assertFalse(ScreenTree.texts(again).any { it.startsWith("已检测") })
        assertTrue(AppColors.dark)
        // The sampled background must be exactly 0xFF121212, so any light or translucent layer at
        // that spot fails the check.
        assertEquals(0xFF121212.toInt(), edgePixel(again))
    }

    @Test
    fun languageIsSavedAndAppliedAfterTheRecreate() {
        val first = openSettings()
        choose(first, "语言设置", "日本語")
        assertEquals("ja", AppSettings.language)
        val again = app.get()
        assertNotSame(first, again)
        // The recreated activity's configuration carries the saved language as its first locale.
        assertEquals("ja", again.resources.configuration.locales[0].language)
    }

    @Test
    fun pickedImageShowsBehindTheTabsAtTheSliderOpacity() {
        val activity = openSettings()
        choose(activity, "主题模式", "自定义图片")
        // Choosing the image option starts a picker for a result; peeking leaves it queued and
        // yields the intent to answer.
        val picker = shadowOf(activity).peekNextStartedActivityForResult()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://com.torsatec.test/bg.png")
        // The resolver hands back the 8×8 red PNG for this uri, so the app decodes a real image.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri.toString(), AppSettings.bgImageUri)
        assertEquals("custom", AppSettings.themeMode)
        // Red drawn at opacity a over the scaffold's 0xF5F6FA leaves green at 0xF6 * (1 - a).
        fun green(): Int {
            val end = System.currentTimeMillis() + 10_000
            // This waits up to 10 s of real time while the pixel is still the bare scaffold
            // colour, that is until the image is drawn.
            while (edgePixel(activity) == 0xFFF5F6FA.toInt() && System.currentTimeMillis() < end) ScreenTree.idle(100)
            return Color.green(edgePixel(activity))
        }
        // The expected green is 0xF6 × 0.7 ≈ 172, which matches the default opacity of 0.3. After
        // the slider moves to 0.6 it is 0xF6 × 0.4 ≈ 98. A tolerance of 3 covers rounding in the
        // blend.
        assertEquals(0xF6 * 0.7, green().toDouble(), 3.0)
        // setProgress invokes the slider's semantics action, the same path a drag ends in, and the
        // value must reach AppSettings.bgOpacity.
        ScreenTree.setProgress(activity, 0.6f)
        ScreenTree.idle(100)
        assertEquals(0.6f, AppSettings.bgOpacity, 0.001f)
        assertEquals(0xF6 * 0.4, green().toDouble(), 3.0)
        // A plain theme clears the image.
        choose(activity, "主题模式", "浅色")
        assertNull(AppSettings.bgImageUri)
    }

    @Test
    fun contactRowOpensItsLinkAndLongPressCopiesIt() {
        val activity = openSettings()
        // The row's tap starts a VIEW intent for its link; nextStartedActivity also removes it
        // from the queue.
        ScreenTree.click(activity, "博客")
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://blog.example", open.dataString)
        // A long press copies the address to the clipboard and shows a toast that names it.
        ScreenTree.click(activity, "邮箱", SemanticsActions.OnLongClick)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("contact@mail.example", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制到剪贴板: contact@mail.example", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsDefaultsAndThemeChoiceFollowTheSystemUnlessLightOrDark() {
        // init on the test application, with nothing saved yet, must yield the defaults below.
        AppSettings.init(RuntimeEnvironment.getApplication())
        assertEquals("system", AppSettings.themeMode)
        assertEquals("system", AppSettings.language)
        assertEquals(null, AppSettings.bgImageUri)
        assertEquals(0.3f, AppSettings.bgOpacity, 0f)
        // light and dark decide the result alone, system follows the night qualifier, and custom
        // comes out dark under night.
        for ((theme, night, dark) in listOf(
            Triple("light", "night", false), Triple("dark", "notnight", true),
            Triple("system", "night", true), Triple("system", "notnight", false), Triple("custom", "night", true),
        )) {
            // The leading + adds to the class's qualifiers, so the screen size stays as
            // configured.
            RuntimeEnvironment.setQualifiers("+$night")
            AppSettings.themeMode = theme
            // This is set to the opposite first, so the assert proves that building the activity
            // wrote AppColors.dark.
            AppColors.dark = !dark
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals("$theme, $night", dark, AppColors.dark)
            controller.pause().stop().destroy()
            // Lets pending frames run before the next controller is built.
            ScreenTree.idle(100)
        }
    }
}

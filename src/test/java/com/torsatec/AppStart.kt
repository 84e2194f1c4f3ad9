package com.torsatec

import android.graphics.Bitmap
import android.graphics.Canvas
import com.torsatec.guard.NavigationStateStore
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start: runs the app under Robolectric as Android would (TorsaTecApp, then
 * MainActivity), lets the screens move on by themselves (splash, home, the scan, the result),
 * then goes back to Home and opens the 设置 tab as a user would, prints each screen's texts and
 * writes a PNG screenshot of the last one to the path in the system property screenshot.
 */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    private val shot = System.getProperty("screenshot", "screenshot.png")

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = listOf<String>()
        fun show(title: String, texts: List<String>) {
            if (texts != shown) println("== $title\n" + texts.joinToString("\n") { "  $it" })
            shown = texts
        }
        show("Splash", ScreenTree.texts(activity))
        // Home starts the scan by itself the first time it shows.
        show("Scan", ScreenTree.idleUntil(activity, 20_000) { it.any { t -> t.startsWith("已检测") } })
        show("Result", ScreenTree.idleUntil(activity, 600_000) { it.any { t -> t.startsWith("检测耗时") } })
        println("== Detectors that ran")
        NavigationStateStore.initialResults(listOf<Pair<*, *>>()).forEach { (d, r) ->
            println("  ${(d as com.torsatec.core.models.IDetector).name}: $r")
        }
        ScreenTree.idle(1500)
        show("Result", ScreenTree.texts(activity))
        // As a user would: close the update dialog if it shows, go back to Home, then open 设置.
        if ("稍后再说" in ScreenTree.texts(activity)) { ScreenTree.click(activity, "稍后再说"); ScreenTree.idle(500) }
        activity.onBackPressedDispatcher.onBackPressed()
        ScreenTree.idleUntil(activity, 5_000) { "型号" in it }
        ScreenTree.idle(1000)
        show("Home", ScreenTree.texts(activity))
        ScreenTree.click(activity, "设置")
        ScreenTree.idleUntil(activity, 5_000) { "主题模式" in it }
        ScreenTree.idle(1000)
        show("Settings", ScreenTree.texts(activity))
        screenshot(activity, shot)
    }

    private fun screenshot(activity: android.app.Activity, path: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File(path).absolutePath}")
    }
}

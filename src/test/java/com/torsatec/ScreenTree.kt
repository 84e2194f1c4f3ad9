package com.torsatec

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and taps the Compose screen of an activity through its semantics tree. */
object ScreenTree {
    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        root(activity.window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    fun texts(activity: Activity): List<String> = nodes(activity).mapNotNull { it.text() }

    /** Taps the nearest clickable node holding, or inside, the first text equal to [text]. */
    fun click(activity: Activity, text: String) {
        var n: SemanticsNode? = nodes(activity).first { it.text() == text || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Runs the main looper for [ms] of app time in [step] ms steps, letting real background threads work meanwhile. */
    fun idle(ms: Long, step: Long = 16) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, step)))
            Thread.sleep(1)
            left -= step
        }
    }

    /** Idles until [done] holds for the screen's texts, or [timeoutMs] of real time pass. */
    fun idleUntil(activity: Activity, timeoutMs: Long, step: Long = 16, done: (List<String>) -> Boolean): List<String> {
        val end = System.currentTimeMillis() + timeoutMs
        var t = texts(activity)
        while (!done(t) && System.currentTimeMillis() < end) { idle(step, step); t = texts(activity) }
        return t
    }
}

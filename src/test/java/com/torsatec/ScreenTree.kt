package com.torsatec

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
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

    /** Whether a clickable node covers the whole screen, as a modal dialog's scrim does. */
    fun scrimShown(activity: Activity): Boolean {
        val all = nodes(activity)
        val screen = all.firstOrNull()?.boundsInRoot ?: return false
        return all.any { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot == screen }
    }

    /** Taps (or with [action] OnLongClick, long-presses) the nearest node with that action holding, or inside, the first text equal to [text]. */
    fun click(activity: Activity, text: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
        var n: SemanticsNode? = nodes(activity).first { it.text() == text || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
        while (n != null && n.config.getOrNull(action) == null) n = n.parent
        n!!.config[action].action!!.invoke()
    }

    /** Moves the first slider on screen to [value], as dragging it would. */
    fun setProgress(activity: Activity, value: Float) {
        nodes(activity).first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config[SemanticsActions.SetProgress].action!!.invoke(value)
    }

    /**
     * Runs the main looper for [ms] of app time in [step] ms steps, letting real background threads work meanwhile.
     * Tasks run one at a time up to each step's end: with an endless animation on screen (Home's pulsing 开始检测)
     * every frame moves the clock on and posts the next one, so idleFor would never return.
     */
    fun idle(ms: Long, step: Long = 16) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            val end = SystemClock.uptimeMillis() + minOf(left, step)
            while (looper.nextScheduledTaskTime.toMillis().let { it != 0L && it <= end }) looper.runOneTask()
            SystemClock.uptimeMillis().let { if (it < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - it)) }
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

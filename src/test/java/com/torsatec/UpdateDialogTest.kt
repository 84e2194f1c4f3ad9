/*
 * Drives MainActivity against a local update server that offers version 9.1. The test waits for
 * the update dialog and checks its texts and scrim, then taps download. It then checks that a VIEW
 * intent for the served link was started and that the dialog is gone. The activity is built inside
 * the use block, after UpdateStandIn has pointed UpdateChecker at the local port.
 */
package com.torsatec

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    @Test
    fun newerVersionShowsReleaseNotesWhoseDownloadOpensTheLinkAndCloses() {
        UpdateStandIn().use { server ->
            val url = "http://127.0.0.1:${server.port}/security-9.1.apk"
            // serve runs before the activity exists, so the first update request already gets 9.1
            // and its changelog.
            server.serve("9.1", listOf("Faster checks", "New dialog"), url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

            // This allows up to 15 s of real time, because the check runs on real background
            // threads while idleUntil steps the looper.
            val shown = ScreenTree.idleUntil(activity, 15_000) { "立即下载" in it }
            for (text in listOf("发现新版本", "当前版本：1.0", "最新版本：9.1", "Faster checks", "New dialog", "稍后再说")) {
                assertTrue("$text in $shown", text in shown)
            }
            assertTrue(ScreenTree.scrimShown(activity))

            ScreenTree.click(activity, "立即下载")
            // The card hides at once; the link opens after a real-time delay of 350 ms.
            val started = shadowOf(RuntimeEnvironment.getApplication())
            // peekNextStartedActivity leaves the intent queued for nextStartedActivity; the
            // further 500 ms lets the hidden card recompose before the texts are read.
            ScreenTree.idleUntil(activity, 5_000) { started.peekNextStartedActivity() != null }
            ScreenTree.idle(500)
            val intent = started.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent?.action)
            assertEquals(Uri.parse(url), intent.data)
            val after = ScreenTree.texts(activity)
            assertFalse(after.toString(), after.any { it == "发现新版本" || it == "立即下载" || it == "Faster checks" })
            assertFalse(ScreenTree.scrimShown(activity))
        }
    }
}

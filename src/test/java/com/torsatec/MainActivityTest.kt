package com.torsatec

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsSplashThenHomeWhichStartsTheScan() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(ScreenTree.idleUntil(activity, 5_000) { "环境安全检测" in it }.contains("阿木检测"))
        // Home starts a scan as soon as it shows, so the next screen is the scan's progress.
        val scan = ScreenTree.idleUntil(activity, 20_000) { it.any { t -> t.startsWith("已检测") } }
        assertTrue(scan.toString(), "正在检测中..." in scan)
    }
}

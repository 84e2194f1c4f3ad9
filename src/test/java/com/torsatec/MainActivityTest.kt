package com.torsatec

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun splashThenHomeScansOnceAndBackStaysOnHomeUntilStartIsTapped() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(ScreenTree.idleUntil(activity, 5_000) { "环境安全检测" in it }.contains("阿木检测"))
        // Home starts a scan the first time it shows, so the next screen is the scan's progress.
        val scan = ScreenTree.idleUntil(activity, 20_000) { it.any { t -> t.startsWith("已检测") } }
        assertTrue(scan.toString(), "正在检测中..." in scan)
        assertTrue(ScreenTree.idleUntil(activity, 40_000) { it.any { t -> t.startsWith("检测耗时") } }.any { it.startsWith("检测耗时") })
        // Back from the Result leaves Home on screen, with no new scan, until 开始检测 is tapped.
        activity.onBackPressedDispatcher.onBackPressed()
        ScreenTree.idleUntil(activity, 5_000) { "型号" in it }
        ScreenTree.idle(2_000)
        val home = ScreenTree.texts(activity)
        assertTrue(home.toString(), "型号" in home && "应用签名：" in home)
        assertFalse(home.toString(), home.any { it.startsWith("已检测") })
        ScreenTree.click(activity, "开始检测")
        assertTrue(ScreenTree.idleUntil(activity, 5_000) { "正在检测中..." in it }.contains("正在检测中..."))
    }
}

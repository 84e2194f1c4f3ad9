package com.torsatec

import android.os.Build
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsSplashThenHomeWithDeviceCard() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(ScreenTree.idleUntil(activity, 5_000) { "环境安全检测" in it }.contains("阿木检测"))
        val home = ScreenTree.idleUntil(activity, 20_000) { "型号" in it }
        assertTrue(home.toString(), home.containsAll(listOf("内核", "系统版本", Build.MODEL, "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")))
    }
}

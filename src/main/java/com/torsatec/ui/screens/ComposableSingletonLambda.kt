/*
 * Wraps one of three fixed settings-screen cards, chosen by an integer key, as a plain function
 * that takes a Composer and a changed mask.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class ComposableSingletonLambda(
    private val key: Int
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        // Key 0 gives the announcement card, 1 the detection-settings section, and any other key
        // the about section.
        val content: @Composable () -> Unit = {
            when (key) {
                0 -> AnnouncementCard()
                1 -> SectionCard(
                    "检测设置",
                    SettingsSectionLambda.detectionSettings
                )

                else -> SectionCard(
                    "关于",
                    SettingsSectionLambda.about
                )
            }
        }
        // 以传入的 Composer 执行可组合内容
        (content as (Composer, Int) -> Unit).invoke(composer, changed)
    }

    /**
     * Shared instances, one per key. These are announcementCard = 0, detectionSettingsSection = 1
     * and aboutSection = 2.
     */
    companion object {
        /**
         * There is one instance per key, and callers can share it instead of building new
         * wrappers.
         */
        val announcementCard = ComposableSingletonLambda(0)
        val detectionSettingsSection = ComposableSingletonLambda(1)
        val aboutSection = ComposableSingletonLambda(2)
    }
}

/*
 * Renders one ResultDetectorCard for a detector and its result through an explicit Composer call,
 * with the expanded flag and toggle callback fixed at construction.
 */
package com.torsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector

class DetectorResultCardLambda(
    private val detector: IDetector,
    private val result: DetectorResult,
    private val expanded: Boolean,
    private val onToggle: () -> Unit,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The incoming flags argument is ignored; the changed value captured at construction, with its
     * lowest bit set, is passed instead.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, flags: Int) {
        val content: @Composable () -> Unit = {
            ResultDetectorCard(
                detector,
                result,
                expanded,
                onToggle
            )
        }
        // 以传入的 Composer 重新执行，并强制重组
        (content as (Composer, Int) -> Unit).invoke(composer, changed or 1)
    }
}

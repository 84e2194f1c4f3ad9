/*
 * Supplies the summary block of a lazy list as item content: an 8 dp gap, then a SummaryCard with
 * the total, safe, risk and danger counts and a duration text, then a 16 dp gap.
 */
package com.torsatec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

/**
 * The counts are shared Ref.IntRef holders read through element each time the item composes, so
 * values written into them after construction still appear.
 */
class ResultDurationItem(
    private val total: Ref.IntRef,
    private val safe: Ref.IntRef,
    private val risk: Ref.IntRef,
    private val danger: Ref.IntRef,
    private val durationText: String
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * The LazyItemScope and the incoming changed mask are unused; 0 is passed instead.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = {
            Spacer(modifier = Modifier.height(8.dp))
            SummaryCard(
                total.element,
                safe.element,
                risk.element,
                danger.element,
                durationText
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        // 以传入的 Composer 执行可组合内容
        (content as (Composer, Int) -> Unit).invoke(composer, 0)
    }
}

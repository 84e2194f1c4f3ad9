/*
 * Fills a lazy list with one summary header, one card per result, and a footer, in that order, so
 * the list has items.size + 2 entries.
 */
package com.torsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref

internal class ResultListContent(
    private val items: List<Any>,
    private val sectionIndex: Ref.IntRef,
    private val firstCount: Ref.IntRef,
    private val secondCount: Ref.IntRef,
    private val thirdCount: Ref.IntRef,
    private val durationText: String,
    private val stateMap: SnapshotStateMap<String, Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            // The counters are read from their IntRef holders when the header composes, so it
            // shows whatever values they hold at that moment.
            ResultSummaryHeader(
                sectionIndex.element,
                firstCount.element,
                secondCount.element,
                thirdCount.element,
                durationText
            )
        }
        // A null key makes items keyed by position, and IndexedListGetter gives every item a null
        // content type.
        scope.items(items.size, null, IndexedListGetter(items, 0)) { index ->
            ResultItemCard(items[index], stateMap)
        }
        scope.item { ResultListFooter() }
    }
}

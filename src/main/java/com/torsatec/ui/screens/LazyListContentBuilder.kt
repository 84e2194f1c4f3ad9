/*
 * Fills a lazy list with one row per ScanItemState. IndexedListGetter supplies each row's content
 * type, and DetectorItemLambda draws each row using the shared itemStates map; with key null, rows
 * are identified by position.
 */
package com.torsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class LazyListContentBuilder(
    private val items: List<ScanItemState>,
    private val itemStates: SnapshotStateMap<String, Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(
            count = items.size,
            key = null,
            contentType = IndexedListGetter(items, 1),
            itemContent = { DetectorItemLambda(items, itemStates, 1)(this, it) },
        )
    }
}

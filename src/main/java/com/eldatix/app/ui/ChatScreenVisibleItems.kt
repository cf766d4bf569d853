/*
 * Snapshots the list state as four ints: first visible index, its scroll offset, last visible
 * index (0 when none), and total item count.
 */
package com.eldatix.app.ui

import androidx.compose.foundation.lazy.LazyListState

class ChatScreenVisibleItems(private val listState: LazyListState) : Function0<List<Int>> {
    override fun invoke(): List<Int> {
        val layoutInfo = listState.layoutInfo
        return listOf(
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
            layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0,
            layoutInfo.totalItemsCount
        )
    }
}

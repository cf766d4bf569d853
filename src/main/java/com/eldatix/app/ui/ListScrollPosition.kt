package com.eldatix.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal class ListScrollPosition(
    private val listState: LazyListState
) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> {
        return listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
    }
}

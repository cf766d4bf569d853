package com.eldatix.app.ui

import com.eldatix.app.data.ChatCache
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionSaver(
    private val chatCache: ChatCache
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (idx, offset) = value
        chatCache.saveListScroll(idx, offset)
    }
}

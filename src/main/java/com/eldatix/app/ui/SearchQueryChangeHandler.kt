package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.MessageSearchHit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchQueryChangeHandler(
    private val scope: CoroutineScope,
    private val msgSearchQuery: MutableState<String>,
    private val msgSearchHits: MutableState<List<MessageSearchHit>>,
    private val token: String
) : (String) -> Unit {
    override fun invoke(q: String) {
        setMsgSearchQuery(msgSearchQuery, q)
        scope.launch {
            searchMessages(q, msgSearchHits, token)
        }
    }
}

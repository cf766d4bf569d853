package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.MessageSearchHit
import com.eldatix.app.data.NetworkModule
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
            searchMessages(q, msgSearchHits, token, msgSearchQuery)
        }
    }
}

internal fun setMsgSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

/** Puts the messages that contain [q] into [hits] while [q] is still the [current] query; a query
 *  under two characters is not sent. */
internal suspend fun searchMessages(q: String, hits: MutableState<List<MessageSearchHit>>, token: String, current: MutableState<String>) {
    if (q.length >= 2) runCatching { searchMessagesGlobal(q, token) }.onSuccess { if (current.value == q) setMsgSearchHits(hits, it) }
}

/** The user's messages, in every conversation, that contain [query]. */
internal suspend fun searchMessagesGlobal(query: String, token: String): List<MessageSearchHit> =
    NetworkModule.api.searchMessages("Bearer $token", query).body()?.hits.orEmpty()

package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.MessageSearchHit

internal class SearchHitOpenAction(
    private val onOpenConversation: (Conversation) -> Unit,
    private val hit: MessageSearchHit,
    private val showMsgSearch: MutableState<Boolean>,
    private val msgSearchQuery: MutableState<String>,
    private val msgSearchHits: MutableState<List<MessageSearchHit>>
) : () -> Unit {
    override fun invoke() {
        setShowMsgSearch(showMsgSearch, value = false)
        setMsgSearchQuery(msgSearchQuery, "")
        setMsgSearchHits(msgSearchHits, emptyList())
        onOpenConversation(Conversation(hit.peer_id, hit.peer_username, hit.peer_display_name, null, "unknown", null, null, 0))
    }
}

internal fun setShowMsgSearch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setMsgSearchHits(state: MutableState<List<MessageSearchHit>>, value: List<MessageSearchHit>) {
    state.value = value
}

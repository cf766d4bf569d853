package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.WsIncoming
import kotlinx.coroutines.CoroutineScope
import com.eldatix.app.data.refreshConversationsCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Live updates of the chat list from the socket: presence, a new message (reload) and read_self. */
internal class WsMessageHandler(
    private val conversations: MutableState<List<Conversation>>,
    private val scope: CoroutineScope,
    private val chatCache: ChatCache,
    private val token: String,
    private val myUserId: String
) : FlowCollector<WsIncoming> {
    override suspend fun emit(value: WsIncoming) {
        try {
            if (value.type == "presence") {
                val accId = value.account_id ?: return
                setConversations(
                    conversations,
                    readConversations(conversations).map { c ->
                        if (c.id == accId) {
                            c.copy(
                                online = value.online == true,
                                last_seen = value.last_seen ?: c.last_seen
                            )
                        } else {
                            c
                        }
                    }
                )
            }
            if (value.type == "message") {
                reloadConversations(scope, chatCache, token, myUserId, conversations)
            }
            if (value.type == "read_self") {
                val peerId = value.peer ?: return
                setConversations(
                    conversations,
                    readConversations(conversations).map { c ->
                        if (c.id == peerId) c.copy(unread_count = 0) else c
                    }
                )
            }
        } catch (_: Exception) {
            // Errors while handling a single event are ignored
        }
    }
}

internal fun setConversations(state: MutableState<List<Conversation>>, value: List<Conversation>) {
    state.value = value
}

internal fun readConversations(state: MutableState<List<Conversation>>): List<Conversation> = state.value

/** Reloads the list from the server in [scope]; while the server cannot be reached the list stays. */
internal fun reloadConversations(
    scope: CoroutineScope, chatCache: ChatCache, token: String, myUserId: String,
    conversations: MutableState<List<Conversation>>,
) {
    scope.launch {
        refreshConversationsCache(chatCache, token, myUserId)?.let { conversations.value = it }
    }
}

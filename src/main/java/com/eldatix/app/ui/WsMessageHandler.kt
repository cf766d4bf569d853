package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.WsIncoming
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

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

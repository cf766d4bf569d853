package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

class ChatScreenScrollCollector(
    private val chatCache: ChatCache,
    private val peer: Conversation,
    private val savedFor: Ref.ObjectRef<String?>,
    private val latestMessages: State<List<Message>>,
    private val scope: CoroutineScope,
    private val pagingOlder: MutableState<Boolean>,
    private val atStart: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val token: String,
    private val socket: EldatixSocket,
    private val pagingNewer: MutableState<Boolean>,
    private val atEnd: MutableState<Boolean>,
    private val skipFollowId: MutableState<String?>,
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        val (first, offset, lastVisible, total) = value
        val msgs = latestMessages.value
        // Paging triggers — load the next batch before the user hits the end.
        if (total > 0 && first <= PREFETCH) {
            loadOlder(scope, pagingOlder, atStart, messages, token, peer)
        }
        // With total 100, any last visible index from 94 up loads newer.
        if (total > 0 && lastVisible >= total - 1 - PREFETCH) {
            loadNewer(scope, socket, peer, pagingNewer, atEnd, messages, token, skipFollowId)
        }
        // Scroll-persistence anchor: remember the top visible (real) message id.
        // Pending rows are skipped so an optimistic id is never persisted.
        val anchor = msgs.getOrNull(first)?.takeIf { !it.pending } ?: return
        // Bottom is stored only when the loaded list is the latest page and its last row is
        // visible.
        val atBottom = atEnd.value && lastVisible >= total - 1
        chatCache.saveScrollAnchor(peer.id, anchor.id, offset, atBottom)
        // Refresh the cached message list itself only when the visible anchor
        // moved.
        if (anchor.id != savedFor.element) {
            savedFor.element = anchor.id
            chatCache.saveMessages(peer.id, msgs)
        }
    }
}

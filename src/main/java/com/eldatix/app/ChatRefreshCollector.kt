/*
 * Turns bursts of socket messages into one conversation-list reload. Each message whose type is in
 * triggers swaps the job stored in the shared Ref for a new delayed launch in scope.
 */
package com.eldatix.app

import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.WsIncoming
import com.eldatix.app.data.refreshConversationsCache

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Перезагружает список диалогов через 600 мс после событий из triggers; предыдущая перезагрузка отменяется. */
internal class ChatRefreshCollector(
    private val triggers: Set<String>,
    private val refresh: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val cache: ChatCache,
    private val authToken: String,
    private val me: EldatixUser,
) : FlowCollector<WsIncoming> {
    override suspend fun emit(msg: WsIncoming) {
        if (msg.type in triggers) {
            // Cancelling first lets only the last trigger of a burst reload. With triggers at 0 ms
            // and 400 ms, the first job dies and one reload runs at about 1000 ms.
            refresh.element?.cancel()
            refresh.element = scope.launch {
                delay(600)
                refreshConversationsCache(cache, authToken, me.id)
            }
        }
    }
}

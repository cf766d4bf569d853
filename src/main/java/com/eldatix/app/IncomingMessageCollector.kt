/*
 * Turns incoming socket messages into system notifications. Messages with no sender, or sent by
 * the current session user, are dropped. Direct messages are filtered against the cached
 * conversation list's mute flags, while group messages notify without a mute check. Types other
 * than "message" and "group_message" are ignored.
 */
package com.eldatix.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.MessageNotifier
import com.eldatix.app.data.WsIncoming

import kotlinx.coroutines.flow.FlowCollector

/** Показывает системное уведомление о чужом входящем сообщении; личные сообщения из заглушённых диалогов пропускаются. */
internal class IncomingMessageCollector(
    private val cache: ChatCache,
    private val context: Context,
    private val sessionState: MutableState<Pair<String, EldatixUser>?>,
) : FlowCollector<WsIncoming> {
    override suspend fun emit(msg: WsIncoming) {
        // With no active session, me is null, so no sender matches it and every message with a
        // sender notifies.
        val me = sessionState.value?.second?.id
        val fromId = msg.from_id ?: return
        if (fromId == me) return
        // A null or blank text, such as an attachment-only message, gets a fixed placeholder body.
        val body = if (msg.text.isNullOrBlank()) "Вложение" else msg.text
        when (msg.type) {
            "message" -> {
                // Mute is looked up by matching a conversation id to the sender id, and the cache
                // is loaded again for every message.
                val muted = cache.loadConversations().any { it.id == fromId && it.muted }
                if (!muted) {
                    MessageNotifier.show(
                        context,
                        MessageNotifier.Incoming(
                            id = msg.id,
                            senderId = fromId,
                            senderName = msg.from.orEmpty(),
                            text = body,
                        ),
                    )
                }
            }
            "group_message" -> {
                // A group message without a group id is dropped instead of being shown as a direct
                // message.
                val groupId = msg.group_id ?: return
                MessageNotifier.show(
                    context,
                    MessageNotifier.Incoming(
                        id = msg.id,
                        senderId = fromId,
                        senderName = msg.from_username ?: msg.from.orEmpty(),
                        text = body,
                        groupId = groupId,
                        groupName = msg.group_name,
                    ),
                )
            }
        }
    }
}

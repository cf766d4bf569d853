/*
 * Handles notification action broadcasts: it reads the chat and reply extras, then loads the
 * session token on an IO coroutine and sends either the typed reply or a read receipt through a
 * short-lived socket. goAsync keeps the broadcast alive until the coroutine's finally block calls
 * finish.
 */
package com.eldatix.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles quick actions from message notifications without opening the app:
 *  - REPLY     : type in the notification, we send it over a short-lived socket
 *  - MARK_READ : send a read receipt for the chat and clear its notification
 */
class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a chat key the broadcast is ignored.
        val chatKey = intent.getStringExtra("chat_key") ?: return
        // An empty peer id becomes null, so no direct send or receipt is attempted.
        val peerId = intent.getStringExtra("peer_id")?.takeIf { it.isNotEmpty() }
        val peerUsername = intent.getStringExtra("peer_username")
        val groupId = intent.getStringExtra("group_id")
        val groupName = intent.getStringExtra("group_name")
        val typed = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("reply_text")?.toString()?.trim()
        val app = context.applicationContext
        // Every exit of the coroutine, early returns included, passes through the finally block
        // that finishes this pending result.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val (token, _) = SessionStore(app).current() ?: return@launch
                token ?: return@launch
                when (intent.action) {
                    "com.eldatix.app.action.REPLY" -> {
                        // Input that is whitespace only is empty after trimming and is dropped.
                        if (typed.isNullOrEmpty()) return@launch
                        // The group id wins over the peer id when both are present.
                        val sent = withSocket(token) { s ->
                            if (groupId != null) s.sendGroupMessage(groupId, typed)
                            else if (peerId != null) s.sendMessage(peerId, typed)
                        }
                        // The reply is added to the notification only when the socket connected.
                        if (sent) {
                            MessageNotifier.appendOwnReply(app, chatKey, peerId, peerUsername, groupId, groupName, typed)
                        }
                    }
                    "com.eldatix.app.action.MARK_READ" -> {
                        if (peerId != null) withSocket(token) { s -> s.sendRead(peerId) }
                        // Runs even when there is no peer id or the socket never came up.
                        MessageNotifier.cancel(app, chatKey)
                    }
                }
            } finally {
                pending.finish()
            }
        }
    }

    /** Connects, runs the action, waits briefly, then closes. Returns whether the socket connected. */
    private suspend fun withSocket(token: String, action: (EldatixSocket) -> Unit): Boolean {
        val socket = EldatixSocket(NetworkModule.okHttp, token)
        socket.connect()
        // Waits for the first true value, giving up after 8000 ms and then counting as not
        // connected.
        val up = withTimeoutOrNull(8000) { socket.connected.first { it } } ?: false
        if (up) {
            action(socket)
            // Waits 1200 ms after the action before closing.
            delay(1200)
        }
        socket.close()
        return up
    }
}

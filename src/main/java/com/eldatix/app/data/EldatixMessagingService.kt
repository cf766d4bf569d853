/*
 * Handles Firebase Cloud Messaging callbacks for the app. When a new device token arrives, it is
 * registered on the server under the stored session, if one exists. Data messages are routed by
 * their "type" field. A "message" becomes a MessageNotifier.Incoming. An "incoming_call" becomes a
 * high-priority, full-screen notification that opens MainActivity. Any other type, or a missing
 * type, is ignored.
 */
package com.eldatix.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.eldatix.app.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Приём push-уведомлений от FCM. Входящие сообщения показываются через
 * [MessageNotifier.show], входящий звонок — полноэкранным уведомлением.
 */
class EldatixMessagingService : FirebaseMessagingService() {
    /** Новый FCM-токен регистрируется на сервере от имени текущей сессии, если она есть. */
    override fun onNewToken(token: String) {
        // registerFcm is a suspend network call, so it is launched on an IO coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            // If there is no saved session, the token is not sent, and nothing here retries it
            // later.
            val authToken = SessionStore(applicationContext).current()?.first ?: return@launch
            // runCatching absorbs network failures so they do not crash the service. The response
            // status is not checked.
            runCatching {
                NetworkModule.api.registerFcm("Bearer $authToken", FcmTokenRequest(token))
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when (data["type"]) {
            "message" -> {
                // from_id is required; a payload without it shows no notification.
                val fromAccountId = data["from_id"] ?: return
                // The text falls back from "text" to "body" to a fixed word. An empty group_id
                // counts as a direct chat.
                MessageNotifier.show(
                    this,
                    MessageNotifier.Incoming(
                        id = data["message_id"],
                        senderId = fromAccountId,
                        senderName = data["from_username"].orEmpty(),
                        text = data["text"] ?: data["body"] ?: "Сообщение",
                        groupId = data["group_id"]?.takeIf { it.isNotEmpty() },
                        groupName = data["chat_title"],
                    ),
                )
            }
            "incoming_call" -> {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The platform allows re-creating an existing channel, so this runs safely on
                // every call.
                nm.createNotificationChannel(
                    NotificationChannel(CALL_CHANNEL, "Звонки", NotificationManager.IMPORTANCE_HIGH),
                )
                // Request code 0 together with FLAG_UPDATE_CURRENT means every call reuses the
                // same PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on recent
                // Android versions.
                val intent = PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // For example, from_username "user1" gives "@user1"; without a username the title
                // falls back to "Eldatix".
                val from = data["from_username"]?.let { "@$it" } ?: "Eldatix"
                // The fixed ID 8 makes a newer call replace the previous call notification. The
                // notification closes when tapped or after 30 000 ms.
                nm.notify(
                    CALL_NOTIFICATION_ID,
                    NotificationCompat.Builder(this, CALL_CHANNEL)
                        .setSmallIcon(android.R.drawable.sym_call_incoming)
                        .setContentTitle("Входящий звонок")
                        .setContentText(from)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setFullScreenIntent(intent, true)
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .setTimeoutAfter(30_000)
                        .build(),
                )
            }
        }
    }

    companion object {
        private const val CALL_CHANNEL = "calls"
        private const val CALL_NOTIFICATION_ID = 8
    }
}

/*
 * Checks how incoming messages become notifications, and how notification actions and push events
 * reach the BackendStandIn.shared server. Messages arrive either through an EldatixSocket
 * collected by IncomingMessageCollector or through EldatixMessagingService. The results are read
 * back from the shadow NotificationManager by tag, with one notification per chat keyed 'u:<id>'
 * or 'g:<id>'. Reply and mark-read actions are run by rebuilding the broadcast an action button
 * would send. AppVisibility is global state that the tests set to decide which chat counts as
 * open, so it is reset after each test.
 */
package com.eldatix.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.data.AppVisibility
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixMessagingService
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.MessageNotifier
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.SessionStore
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageNotificationsTest {
    private val server = BackendStandIn.shared
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow lets tests look up posted notifications by tag and id.
     */
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun newUser() = server.addUser("u${System.nanoTime()}")
    /**
     * Each chat's notification is looked up with its chat key as tag and 1 as id.
     */
    private fun shown(key: String): Notification? = nm.getNotification(key, 1)
    /**
     * Returns null when the chat has no notification. The !! fails the test when one is shown
     * without a MessagingStyle.
     */
    private fun texts(key: String) = shown(key)?.let { n ->
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text.toString() }
    }
    /**
     * The extras that the notification's tap intent carries.
     */
    private fun openExtras(n: Notification) = shadowOf(n.contentIntent).savedIntent.extras!!
    /**
     * Blocks until the socket reports connected, so messages sent right after are not missed.
     */
    private fun socketOf(u: BackendStandIn.User) = EldatixSocket(NetworkModule.okHttp, server.login(u.username))
        .also { s -> s.connect(); await(what = "socket") { s.connected.value } }
    /**
     * Replaces any stored session with a fresh token for u, so code that reads the store acts as
     * u.
     */
    private fun signIn(u: BackendStandIn.User) = runBlocking {
        SessionStore(app).run { clear(); save(server.login(u.username), EldatixUser(u.id, u.username, "human", 0)) }
    }
    /**
     * Built on first use, so only the push tests create the service.
     */
    private val push by lazy { Robolectric.buildService(EldatixMessagingService::class.java).create().get() }

    /** Runs the receiver with the intent of [n]'s action [index] (reply text added when given). */
    private fun runAction(n: Notification, index: Int, reply: String? = null) {
        val action = n.actions[index]
        val intent = shadowOf(action.actionIntent).savedIntent
        // Puts the reply under 'reply_text', the way a RemoteInput result typed into the
        // notification would arrive.
        if (reply != null) android.app.RemoteInput.addResultsToIntent(
            action.remoteInputs, intent, Bundle().apply { putCharSequence("reply_text", reply) })
        app.sendBroadcast(intent)
        // Runs the main looper until idle, so the receiver has handled the broadcast before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After fun reset() {
        AppVisibility.foreground = false
        AppVisibility.openChatKey = null
    }

    @Test
    fun socketMessagesNotifyPerChatExceptTheOpenChatAMutedChatAndOwnMessages() {
        // cid is the peer of the muted chat.
        val (ann, bob, cid) = List(3) { newUser() }
        val cache = ChatCache(app)
        // Only the local cache marks the chat with cid as muted. The server holds no such flag
        // here.
        cache.saveConversations(listOf(Conversation(cid.id, cid.username, null, null, "human", null, null, 0, muted = true)))
        val group = BackendStandIn.Group("g${System.nanoTime()}", "Команда", mutableListOf(ann.id, bob.id))
        // Added straight to the server's group list, with ann and bob as members.
        server.groups += group
        val annSocket = socketOf(ann)
        val bobSocket = socketOf(bob)
        val session = mutableStateOf<Pair<String, EldatixUser>?>("t" to EldatixUser(ann.id, ann.username, "human", 0))
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so it is
        // subscribed before any message is sent.
        val job = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            annSocket.incoming.collect(IncomingMessageCollector(cache, app, session))
        }
        AppVisibility.foreground = true
        // bob's direct chat counts as open while the app is in the foreground.
        AppVisibility.openChatKey = AppVisibility.directKey(bob.id)
        server.sendAs(bob.username, ann.username, "open chat")
        server.sendAs(cid.username, ann.username, "muted chat")
        annSocket.sendGroupMessage(group.id, "own")
        // Waiting until ann's own group message is stored keeps it ahead of bob's on ann's socket.
        await { server.groupMessages.count { it.groupId == group.id } == 1 }
        bobSocket.sendGroupMessage(group.id, "в группу")
        await { server.groupMessages.count { it.groupId == group.id } == 2 }
        // The collector takes the socket's events in order: once the group's shows, the open chat's was handled.
        await(what = "group notification") { shown("g:${group.id}") != null }
        AppVisibility.foreground = false
        // With the app in the background, a message in the chat still marked open is expected to
        // notify.
        server.sendAs(bob.username, ann.username, "in background")

        await(what = "direct notification") { shown("u:${bob.id}") != null }
        // Only the background message is listed, since 'open chat' never reached the notification.
        assertEquals(listOf("in background"), texts("u:${bob.id}"))
        // ann's own 'own' message is absent from the group notification.
        assertEquals(listOf("в группу"), texts("g:${group.id}"))
        assertNull(shown("u:${cid.id}"))
        openExtras(shown("u:${bob.id}")!!).let { assertEquals(listOf(bob.id, bob.username), listOf(it.getString("peer_id"), it.getString("peer_username"))) }
        openExtras(shown("g:${group.id}")!!).let { assertEquals(listOf(group.id, "Команда"), listOf(it.getString("group_id"), it.getString("group_name"))) }
        job.cancel()
        annSocket.close()
        bobSocket.close()
    }

    @Test
    fun replyFromTheNotificationReachesThePeerAndIsAppended() {
        val (ann, bob) = List(2) { newUser() }
        signIn(ann)
        val key = AppVisibility.directKey(bob.id)
        MessageNotifier.show(app, MessageNotifier.Incoming("m1", bob.id, bob.username, "привет"))

        // Action 0 is the reply. The padding around the text checks that the reply is trimmed
        // before it is sent.
        runAction(shown(key)!!, 0, reply = "  ответ ")
        await(what = "reply stored") { server.messages.any { it.fromId == ann.id && it.toId == bob.id && it.text == "ответ" } }
        await(what = "reply appended") { texts(key) == listOf("привет", "ответ") }
    }

    @Test
    fun markReadSendsTheReadReceiptAndClearsTheNotification() {
        val (ann, bob) = List(2) { newUser() }
        signIn(ann)
        val msg = server.sendAs(bob.username, ann.username, "прочти")
        val key = AppVisibility.directKey(bob.id)
        MessageNotifier.show(app, MessageNotifier.Incoming("m${msg.id}", bob.id, bob.username, msg.text))

        // Action 1 marks the chat read.
        runAction(shown(key)!!, 1)
        // The server's readAt on the message shows that the receipt arrived.
        await(what = "read and cleared") { msg.readAt != null && shown(key) == null }
    }

    @Test
    fun pushMessagesNotifyPerChat() {
        // A direct-message push carries the sender in from_id and from_username and its text under
        // 'text'.
        push.onMessageReceived(RemoteMessage.Builder("x").addData("type", "message").addData("from_id", "p1")
            .addData("from_username", "bob").addData("text", "hi").build())
        // Adding group_id makes the same kind of push a group message, titled by chat_title, with
        // its text under 'body'.
        push.onMessageReceived(RemoteMessage.Builder("x").addData("type", "message").addData("from_id", "p1")
            .addData("group_id", "g1").addData("chat_title", "Команда").addData("body", "всем").build())

        assertEquals(listOf("hi"), texts("u:p1"))
        assertEquals(listOf("всем"), texts("g:g1"))
        assertEquals("Команда", openExtras(shown("g:g1")!!).getString("group_name"))
    }

    @Test
    fun incomingCallPushShowsAFullScreenCallNotification() {
        // An incoming call is expected to post exactly one notification. Its text is the caller's
        // name after '@', and its full-screen intent opens MainActivity.
        push.onMessageReceived(RemoteMessage.Builder("x").addData("type", "incoming_call").addData("from_username", "bob").build())

        val n = nm.allNotifications.single()
        assertEquals("@bob", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
    }

    @Test
    fun aNewFcmTokenIsRegisteredForTheStoredSession() {
        val ann = newUser()
        signIn(ann)
        // The token is expected to reach the server under the session saved by signIn.
        push.onNewToken("fcm-${ann.id}")
        await(what = "token registered") { "fcm-${ann.id}" in ann.fcmTokens }
    }
}

/*
 * Runs the app's EldatixSocket, Outbox and REST client against the BackendStandIn.shared server.
 * In the first test, two users trade messages and events over three sockets, with ann holding two
 * so she can see the echo on her other device. The next two tests switch server flags to take the
 * socket offline or hold back confirmations, then check what the Outbox and the stuck list do. The
 * last test checks the REST client's status on a bad token. Server flags are restored afterwards
 * because the server outlives each test.
 */
package com.eldatix.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.await
import com.eldatix.app.ofType
import com.eldatix.app.recorded
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own socket, outbox and REST client against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {
    private val server = BackendStandIn.shared
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Blocks up to 20 seconds until the socket reports connected. The outbox is optional and
     * passed only where queuing matters.
     */
    private fun connect(token: String, outbox: Outbox? = null) =
        EldatixSocket(NetworkModule.okHttp, token, outbox).also { it.connect(); await(20_000, "connection") { it.connected.value } }

    @Test
    fun twoUsersExchangeMessagesAndSeeEachOthersEvents() {
        val ann = server.addUser("ann${System.nanoTime()}")
        val bob = server.addUser("bob${System.nanoTime()}")
        val annToken = server.login(ann.username)
        // ann is connected twice: the phone, with an Outbox, sends, and the tablet only watches
        // for echoes of her sends.
        val annPhone = connect(annToken, Outbox(context, annToken))
        val annTablet = connect(server.login(ann.username))
        val annEvents = annPhone.recorded()
        val tabletEvents = annTablet.recorded()
        val bobSocket = connect(server.login(bob.username))
        val bobEvents = bobSocket.recorded()
        // Waiting for bob's online presence means he is connected, so the send below can report
        // delivered as true.
        await(what = "presence") { annEvents.ofType("presence").any { it.account_id == bob.id && it.online == true } }

        // sendMessage returns the client-side id that the server's message_sent confirmation must
        // carry back.
        val clientId = annPhone.sendMessage(bob.username, "привет")
        await(what = "message_sent") { annEvents.ofType("message_sent").isNotEmpty() }
        val sent = annEvents.ofType("message_sent").single()
        assertEquals(clientId, sent.client_id)
        assertEquals(true, sent.delivered)
        await(what = "message") { bobEvents.ofType("message").isNotEmpty() }
        val got = bobEvents.ofType("message").single()
        // bob's copy carries the server's message id from the confirmation.
        assertEquals(listOf(ann.id, "привет", sent.message_id), listOf(got.from_id, got.text, got.id))
        await(what = "echo") { tabletEvents.ofType("message_echo").any { it.to_id == bob.id && it.text == "привет" } }

        bobSocket.sendTyping(ann.username)
        bobSocket.sendRead(ann.id)
        annPhone.sendEdit(sent.message_id!!, "привет!")
        annPhone.sendDelete(sent.message_id!!)
        await(what = "typing and read") {
            annEvents.ofType("typing").any { it.from_id == bob.id } && annEvents.ofType("read").any { it.by == bob.id }
        }
        await(what = "edit and delete") {
            bobEvents.ofType("edit").any { it.text == "привет!" } && bobEvents.ofType("delete").any { it.message_id == sent.message_id }
        }
        // bob's own socket also gets read_self for his read of ann's chat.
        await(what = "read_self") { bobEvents.ofType("read_self").any { it.peer == ann.id } }

        bobSocket.close()
        await(what = "offline presence") { annEvents.ofType("presence").any { it.account_id == bob.id && it.online == false } }
        listOf(annPhone, annTablet).forEach { it.close() }
    }

    @Test
    fun outboxHoldsAMessageUntilTheServerConfirmsIt() {
        val ann = server.addUser("ann${System.nanoTime()}")
        val bob = server.addUser("bob${System.nanoTime()}")
        val token = server.login(ann.username)
        val outbox = Outbox(context, token)
        server.acceptSockets = false
        val socket = EldatixSocket(NetworkModule.okHttp, token, outbox).also { it.connect() }
        // Gives the refused connection time to fail before asserting that the socket is down.
        Thread.sleep(1500)
        assertTrue(!socket.connected.value)

        val clientId = socket.sendMessage(bob.username, "offline")
        // While offline, the message waits in the outbox under its client id.
        assertEquals(listOf(clientId), outbox.all().map { it.clientId })
        server.acceptSockets = true
        await(15_000, "delivery after reconnect") { outbox.all().isEmpty() }
        // Exactly one copy reaches bob, so the resend after reconnecting did not duplicate it.
        assertEquals(listOf("offline"), server.messages.filter { it.toId == bob.id }.map { it.text })
        socket.close()
    }

    @Test
    fun anUnconfirmedMessageIsReportedStuck() {
        val ann = server.addUser("ann${System.nanoTime()}")
        val token = server.login(ann.username)
        val socket = connect(token, Outbox(context, token))
        // With confirmations held back the message stays unconfirmed. The finally block restores
        // the flag and closes the socket even if the wait times out.
        server.confirmMessages = false
        try {
            val clientId = socket.sendMessage(ann.username, "note to self")
            await(20_000, "stuck") { clientId in socket.stuck.value }
        } finally {
            server.confirmMessages = true
            socket.close()
        }
    }

    @Test
    fun aBadTokenIsRefused() = runBlocking {
        assertEquals(401, NetworkModule.api.conversations("Bearer nope").code())
    }
}

/*
 * Exercises CallManager for one-to-one calls, agent calls and conferences. Each signed-in app is a
 * connected EldatixSocket whose incoming events a CallSignalCollector feeds into a CallManager.
 * Calls start through EldatixAppCallPeer, EldatixAppAgentCall, EldatixAppStartConference or
 * CallManager directly, and the tests wait on each manager's state flow. The private fields pc,
 * track and callId are read by reflection, and the server's call list is checked to see that calls
 * end there too. Collectors and sockets are torn down after each test.
 */
package com.eldatix.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.CallSignalCollector
import com.eldatix.app.EldatixAppAgentCall
import com.eldatix.app.EldatixAppCallPeer
import com.eldatix.app.EldatixAppStartConference
import com.eldatix.app.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection

/** Calls between two apps (or an app and an agent) through their sockets and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallManagerTest {
    private val server = BackendStandIn.shared
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Hosts every manager's collector. It is cancelled in close, together with the sockets.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val sockets = mutableListOf<EldatixSocket>()

    private fun user(name: String, type: String = "human") = server.addUser("$name${System.nanoTime()}", type = type)

    /**
     * A chat-list entry for u with only its id, name and type set.
     */
    private fun peer(u: BackendStandIn.User) = Conversation(u.id, u.username, null, null, u.type, null, null, 0)

    /** A signed-in app: its socket and a CallManager fed by the call collector. */
    private fun manager(u: BackendStandIn.User): CallManager {
        val socket = EldatixSocket(NetworkModule.okHttp, server.login(u.username)).also { sockets += it; it.connect() }
        await(20_000, "connection") { socket.connected.value }
        val m = CallManager(app, socket)
        // Started UNDISPATCHED, so the collector is subscribed before the test places any call.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { socket.incoming.collect(CallSignalCollector(m)) }
        return m
    }

    /**
     * Reads a private field of CallManager by reflection. The cast to T is unchecked, so a wrong T
     * fails only where the value is used.
     */
    private inline fun <reified T> CallManager.field(name: String) =
        CallManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * Reads server.calls while holding the server's monitor and keeps only the calls placed by u.
     */
    private fun serverCalls(u: BackendStandIn.User) = synchronized(server) { server.calls.filter { it.from.id == u.id } }

    @After
    fun close() {
        scope.cancel()
        sockets.forEach { it.close() }
    }

    @Test
    fun callRingsAcceptConnectsBothMuteSwitchesTheTrackAndEndReturnsBothToIdle() {
        val ann = user("ann")
        val bob = user("bob")
        val a = manager(ann)
        val b = manager(bob)

        // A peer of type 'group' leaves the phase IDLE, while a human peer moves to OUTGOING at
        // once.
        EldatixAppCallPeer(peer(bob).copy(type = "group"), a).invoke()
        assertEquals(CallPhase.IDLE, a.state.value.phase)
        EldatixAppCallPeer(peer(bob), a).invoke()
        assertEquals(CallPhase.OUTGOING, a.state.value.phase)
        await(what = "ring") { b.state.value.phase == CallPhase.INCOMING }
        assertEquals(ann.username, b.state.value.peerUsername)

        b.acceptCall()
        await(what = "both connected") {
            listOf(a, b).all { it.state.value.phase == CallPhase.CONNECTED && it.state.value.connectedAtMs != null }
        }
        // Both sides' peer connections, checked later for candidates and for disposal.
        val pcs = listOf(a, b).map { it.field<PeerConnection>("pc") }
        await(what = "candidates exchanged") { pcs.all { it.remoteCandidates.isNotEmpty() } }
        // A call to a human does not set listening.
        assertFalse(a.state.value.listening)

        val track = a.field<AudioTrack>("track")
        // Muting flips both the state flag and the enabled flag of the local audio track.
        a.toggleMute()
        assertTrue(a.state.value.muted)
        assertFalse(track.enabled())
        a.toggleMute()
        assertFalse(a.state.value.muted)
        assertTrue(track.enabled())

        // endCall sets the caller to IDLE at once. The callee follows when the end reaches it, and
        // neither side's call remains on the server.
        a.endCall()
        assertEquals(CallPhase.IDLE, a.state.value.phase)
        await(what = "callee idle") { b.state.value.phase == CallPhase.IDLE }
        assertTrue(pcs.all { it.disposed })
        assertTrue(serverCalls(ann).isEmpty())
    }

    @Test
    fun rejectBusyAndUnknownCalleeEndTheCallersCall() {
        val ann = user("ann")
        val bob = user("bob")
        val cid = user("cid")
        val a = manager(ann)
        val b = manager(bob)
        val c = manager(cid)

        a.startCall(bob.username)
        await(what = "ring") { b.state.value.phase == CallPhase.INCOMING }
        b.rejectCall()
        // Rejecting sets the callee to IDLE at once. The caller ends when the reject arrives and
        // keeps a notice.
        assertEquals(CallPhase.IDLE, b.state.value.phase)
        await(what = "caller ended by reject") { a.state.value.phase == CallPhase.IDLE }
        assertNotNull(a.state.value.notice)

        a.startCall(bob.username)
        await(what = "ring again") { b.state.value.phase == CallPhase.INCOMING }
        // bob is still ringing for ann, so cid's call ends as busy and does not replace ann on
        // bob's side.
        c.startCall(bob.username)
        await(what = "busy") { c.state.value.phase == CallPhase.IDLE }
        assertEquals("Абонент занят", c.state.value.notice)
        assertEquals(ann.username, b.state.value.peerUsername)
        c.startCall("nobody${System.nanoTime()}")
        await(what = "unknown callee") { c.state.value.notice == "Нет такого пользователя" }
        assertEquals(CallPhase.IDLE, c.state.value.phase)

        // The caller hangs up while it still rings.
        await(what = "call id") { a.field<String?>("callId") != null }
        a.endCall()
        await(what = "ringing stopped") { b.state.value.phase == CallPhase.IDLE }
    }

    @Test
    fun agentCallListensAndRunsListenServiceWhileItLasts() {
        val ann = user("ann")
        val ocean = user("ocean", type = "agent")
        val a = manager(ann)

        // An agent call to a human is expected to leave the manager idle.
        EldatixAppAgentCall(peer(user("bob")), a).invoke()
        assertEquals(CallPhase.IDLE, a.state.value.phase)
        EldatixAppAgentCall(peer(ocean), a).invoke()
        assertTrue(a.state.value.listening)
        // Starting the call starts ListenService, and ending it stops the service again.
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        await(what = "agent answered") {
            a.state.value.phase == CallPhase.CONNECTED && a.state.value.connectedAtMs != null
        }
        // The server records the agent call in mode 'listen'.
        assertEquals(listOf("listen"), serverCalls(ann).map { it.mode })

        a.endCall()
        assertFalse(a.state.value.listening)
        assertEquals(ListenService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        await(what = "call over on the server") { serverCalls(ann).isEmpty() }
    }

    @Test
    fun conferenceListsJoinedAgentsAndPendingInvitees() {
        val ann = user("ann")
        val ocean = user("ocean", type = "agent")
        val echo = user("echo", type = "agent")
        val bob = user("bob")
        val a = manager(ann)

        // ocean is named in upper case yet is expected in participants under its registered name.
        // bob, not an agent, stays pending.
        EldatixAppStartConference(a).invoke(listOf(ocean.username.uppercase(), echo.username, bob.username))
        assertEquals("Конференция", a.state.value.peerUsername)
        await(what = "agents joined") { a.state.value.participants.size == 2 && a.state.value.connectedAtMs != null }
        val s = a.state.value
        assertEquals(CallPhase.CONNECTED, s.phase)
        assertNotNull(s.conferenceId)
        assertEquals(listOf(ocean.username, echo.username), s.participants)
        assertEquals(listOf(bob.username), s.pending)

        a.endCall()
        // Ending a conference resets the whole state to a default CallUiState.
        assertEquals(CallUiState(), a.state.value)
        await(what = "conference over on the server") { serverCalls(ann).isEmpty() }
    }
}

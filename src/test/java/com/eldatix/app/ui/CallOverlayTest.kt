package com.eldatix.app.ui

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.CallSignalCollector
import com.eldatix.app.MainThreadDispatcher
import com.eldatix.app.data.CallManager
import com.eldatix.app.data.CallPhase
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.await
import com.eldatix.app.drainMainLooper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The call overlay's buttons drive the callee's CallManager in a call between two apps. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CallOverlayTest {
    private val server = BackendStandIn.shared
    /**
     * Order Int.MIN_VALUE makes this the outermost rule, so it is applied around the compose rule.
     */
    @get:Rule(order = Int.MIN_VALUE) val drained = drainMainLooper
    @get:Rule val rule = createComposeRule(MainThreadDispatcher())
    /**
     * Runs the signal collectors; cancelled in close().
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val sockets = mutableListOf<EldatixSocket>()

    /**
     * Registers the user, logs in, connects and waits up to 20 s for the socket, then feeds that
     * socket's incoming flow into a new CallManager.
     */
    private fun manager(username: String): CallManager {
        server.addUser(username)
        val socket = EldatixSocket(NetworkModule.okHttp, server.login(username)).also { sockets += it; it.connect() }
        await(20_000, "connection") { socket.connected.value }
        val m = CallManager(ApplicationProvider.getApplicationContext<Application>(), socket)
        // UNDISPATCHED runs the collector on the calling thread up to its first suspension, so
        // collection has begun before the manager is returned.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { socket.incoming.collect(CallSignalCollector(m)) }
        return m
    }

    /**
     * Waits up to 10 s for any node containing the text.
     */
    private fun shows(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The round buttons, left to right. */
    private fun button(i: Int) = rule.onAllNodes(hasClickAction())[i]

    @After
    fun close() {
        scope.cancel()
        sockets.forEach { it.close() }
    }

    @Test
    fun rejectAcceptMuteAndEndFromTheOverlay() {
        // The nanoTime suffix keeps usernames unique on the shared server across tests.
        val ann = "ann${System.nanoTime()}"
        val a = manager(ann)
        val bob = "bob${System.nanoTime()}"
        val b = manager(bob)
        rule.setContent { CallOverlay(b) }

        a.startCall(bob)
        shows("Входящий звонок")
        shows("@$ann")
        // While the call is ringing, the first button rejects. The caller's manager must then fall
        // back to IDLE, and every clickable node must leave the overlay.
        button(0).performClick()
        await(what = "rejected") { a.state.value.phase == CallPhase.IDLE }
        rule.waitUntil(10_000) { rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().isEmpty() }

        a.startCall(bob)
        shows("Входящий звонок")
        // The second button accepts. Once connected, the first button mutes the callee and the
        // second hangs up, ending the call on both sides.
        button(1).performClick()
        shows("можно говорить")
        assertEquals(CallPhase.CONNECTED, a.state.value.phase)
        button(0).performClick()
        rule.waitUntil(10_000) { b.state.value.muted }
        button(1).performClick()
        await(what = "caller ended") { a.state.value.phase == CallPhase.IDLE }
        assertEquals(CallPhase.IDLE, b.state.value.phase)
    }
}

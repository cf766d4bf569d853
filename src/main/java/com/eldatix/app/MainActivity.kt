package com.eldatix.app

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.eldatix.app.data.CallManager
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.Outbox
import com.eldatix.app.data.SessionStore
import com.eldatix.app.ui.CallOverlay
import com.eldatix.app.ui.LoginScreen
import com.eldatix.app.ui.RegisterScreen
import kotlinx.coroutines.launch

/** Pulls an invite code out of an /i/<code> link the OS routed to us. */
private fun inviteCodeFrom(intent: Intent?): String? {
    if (intent?.action != Intent.ACTION_VIEW) return null
    val uri = intent.data ?: return null
    // Only these two hosts count; a path like /i/abc gives "ABC", and extra segments after the
    // code are ignored.
    if (uri.host != "app.example" && uri.host != "www.app.example") return null
    val seg = uri.pathSegments
    return if (seg.size >= 2 && seg[0] == "i") seg[1].uppercase() else null
}

/** Reads the chat or group a launch intent asks to open, if any. */
private fun openTargetFrom(intent: Intent?): OpenTarget? {
    val i = intent ?: return null
    // Blank extras count as missing, so an empty peer_id or group_id never opens a chat.
    val peer = i.getStringExtra("peer_id")?.takeIf { it.isNotEmpty() }
    val group = i.getStringExtra("group_id")?.takeIf { it.isNotEmpty() }
    if (peer == null && group == null) return null
    return OpenTarget(peer, i.getStringExtra("peer_username"), group, i.getStringExtra("group_name"))
}

/** Root composable: restores the session, keeps the live socket and routes between sign-in and the main screens. */
@Composable
fun EldatixApp(
    pendingInviteCode: String?,
    onInviteCodeConsumed: () -> Unit,
    pendingOpen: OpenTarget? = null,
    onOpenConsumed: () -> Unit = {}
) {
    val context = LocalContext.current
    val store = remember { SessionStore(context) }
    val scope = rememberCoroutineScope()
    var session by remember { mutableStateOf<Pair<String, EldatixUser>?>(null) }
    var restoring by remember { mutableStateOf(true) }
    // Starting on the register screen only when an invite code came in; after that the user can
    // switch to login but nothing here switches back.
    var showRegister by remember { mutableStateOf(pendingInviteCode != null) }

    // Attempt a silent restore on launch.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        session = store.current()
        restoring = false
    }

    // Once signed in, register this device for push. Best-effort.
    androidx.compose.runtime.LaunchedEffect(session) {
        val (t, _) = session ?: return@LaunchedEffect
        runCatching { com.eldatix.app.data.PushRegistrar.register(context, t) }
    }

    // Open the live socket for the current token. Reconnects whenever the
    // session changes (login/logout).
    val socket = remember(session) {
        // A new socket and Outbox are built only when session changes; a null session gives a null
        // socket, and every effect keyed on socket below then returns early.
        session?.let { (t, _) ->
            EldatixSocket(NetworkModule.okHttp, t, Outbox(context, t)).also { it.connect() }
        }
    }
    // Tear the socket down when it's replaced or when the app leaves this
    // composition (e.g. on sign-out).
    androidx.compose.runtime.DisposableEffect(socket) {
        onDispose {
            // onDispose runs for the old socket before the effect restarts with the new one, so at
            // most one connection stays open across login, logout and profile changes.
            socket?.close()
        }
    }

    // Cache incoming messages across the whole app (not just inside a chat).
    androidx.compose.runtime.LaunchedEffect(socket) {
        val s = socket ?: return@LaunchedEffect
        val cache = com.eldatix.app.data.ChatCache(context)
        s.incoming.collect { ev ->
            if (ev.type == "message") {
                cache.appendMessage(ev)
                // Read from session at event time, so a message from our own id on another device
                // gets no notification and no ack.
                val me = session?.second?.id
                if (ev.senderId != me) {
                    // Show a system notification; the message id is the
                    // notification id. Deep-links to the chat on tap.
                    EldatixNotifier.showMessage(
                        context,
                        from = ev.senderUsername,
                        text = ev.text ?: "",
                        peerId = ev.senderId,
                        msgId = ev.id
                    )
                    // Acks go through the static EldatixSocket.current rather than the collected
                    // socket s, so this relies on current pointing at the same connection; the ack
                    // is sent only for messages from others and only when ev.id is present.
                    ev.id?.let { EldatixSocket.current?.ack(it) }
                }
            }
        }
    }

    // Refresh the chat list (so read ticks / order update live) on transport
    // events, debounced.
    androidx.compose.runtime.LaunchedEffect(socket, session) {
        val s = socket ?: return@LaunchedEffect
        val (t, me) = session ?: return@LaunchedEffect
        val cache = com.eldatix.app.data.ChatCache(context)
        var last: kotlinx.coroutines.Job? = null
        val triggers = setOf(
            "message", "message_echo", "message_sent",
            "read", "read_self", "group_message", "edit", "delete"
        )
        s.incoming.collect { ev ->
            if (ev.type in triggers) {
                // Debounce a burst of events into one get.
                last?.cancel()
                // Each matching event cancels the pending job and restarts the 300 ms wait, so a
                // burst of ten events 50 ms apart ends in one conversations() call, 300 ms after
                // the last event.
                last = launch {
                    kotlinx.coroutines.delay(300)
                    runCatching { MessagingRepository(NetworkModule.api).conversations(t) }
                        .onSuccess { list ->
                            cache.saveConversations(list)
                            // setMe runs only after a successful fetch, so a failed fetch leaves
                            // both the saved list and the stored identity as they were.
                            cache.setMe(me.id, me.username)
                        }
                }
            }
        }
    }

    // One call manager per live socket.
    val manager = remember(socket) { socket?.let { CallManager(context, it) } }

    // Start listening for call signalling once the socket is up.
    androidx.compose.runtime.LaunchedEffect(socket, manager) {
        val s = socket ?: return@LaunchedEffect
        val m = manager ?: return@LaunchedEffect
        s.incoming.collect { ev ->
            when (ev.type) {
                "signal_config" -> m.onSignalConfig(ev)
                "signal_offer" -> m.onIncomingOffer(ev)
                "signal_answer" -> m.onAnswer(ev)
                "signal_ice" -> m.onIce(ev)
                "signal_end", "signal_busy" -> m.onEnded()
            }
        }
    }

    when {
        // Nothing is drawn until store.current() has returned, so a signed-in user never briefly
        // sees the login screen.
        restoring -> Unit // brief blank frame while restoring
        session == null -> {
            if (showRegister) {
                // Started from an invite link — the code is pre-filled.
                RegisterScreen(
                    initialInviteCode = pendingInviteCode ?: "",
                    onRegistered = { t, u ->
                        scope.launch {
                            store.save(t, u)
                            // The invite code is consumed only after a successful registration is
                            // saved, so leaving the screen earlier keeps it pending.
                            onInviteCodeConsumed()
                            // Reading back from the store instead of using t and u directly keeps
                            // the session the same as what a restore on the next launch would
                            // give.
                            session = store.current()
                        }
                    },
                    onSwitchToLogin = { showRegister = false }
                )
            } else LoginScreen { t, u ->
                scope.launch {
                    store.save(t, u)
                    session = store.current()
                }
            }
        }
        else -> {
            val (t, me) = session!!
            val nav = rememberNavController()
            var openPeer by remember { mutableStateOf<com.eldatix.app.data.Conversation?>(null) }
            var openGroup by remember { mutableStateOf<com.eldatix.app.data.Group?>(null) }
            // Open the chat or group a launch intent pointed at.
            androidx.compose.runtime.LaunchedEffect(pendingOpen, session) {
                val target = pendingOpen ?: return@LaunchedEffect
                // The else branch is only reached with a non-null session, so this guard only
                // matters if session goes null while the effect is running.
                if (session == null) return@LaunchedEffect
                // When the intent carries both ids, the group wins and the peer id is ignored.
                if (target.groupId != null) {
                    openGroup = com.eldatix.app.data.Group(
                        target.groupId,
                        target.groupName ?: "Группа"
                    )
                    nav.navigate("group")
                } else if (target.peerId != null) {
                    // Resolve the peer from the cache; fall back to a stub.
                    val cached = com.eldatix.app.data.ChatCache(context).loadConversations()
                        .find { it.id == target.peerId }
                    // The stub has no avatar, presence "unknown", no preview and zero unread, so
                    // the chat can open before the list has ever been cached.
                    openPeer = cached ?: com.eldatix.app.data.Conversation(
                        id = target.peerId,
                        username = target.peerUsername ?: "",
                        avatarUrl = null,
                        avatarColor = null,
                        presence = "unknown",
                        lastPreview = null,
                        lastAt = null,
                        unread = 0
                    )
                    nav.navigate("chat")
                }
                // Called on every non-null target, even one with neither id set, so the same
                // target is not opened again when session changes.
                onOpenConsumed()
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            NavHost(nav, startDestination = "list") {
                composable("list") {
                    ChatListScreen(
                        myToken = t,
                        socket = socket,
                        onOpen = { openPeer = it; nav.navigate("chat") },
                        onSettings = { nav.navigate("profile") }
                    )
                }
                composable("chat") {
                    val peer = openPeer
                    val peerVal = peer
                    // Reaching "chat" with no peer chosen, for example after the process was
                    // recreated, just pops back instead of drawing an empty chat.
                    if (peerVal == null) LaunchedEffect(Unit) { nav.popBackStack() }
                    else ChatScreen(
                        peer = peerVal,
                        myToken = t,
                        me = me,
                        socket = socket,
                        appContext = context,
                        onBack = { nav.popBackStack() },
                        onCall = { clue, video -> manager?.placeCall(clue, video) }
                    )
                }
                composable("groups") {
                    GroupsScreen(
                        myToken = t,
                        onOpen = { openGroup = it; nav.navigate("group") },
                        onProfile = { nav.navigate("profile") }
                    )
                }
                composable("group") {
                    val g = openGroup
                    val gVal = g
                    if (gVal == null) LaunchedEffect(Unit) { nav.popBackStack() }
                    else GroupScreen(gVal, t, me, socket, context) { nav.popBackStack() }
                }
                composable("profile") {
                    ProfileScreen(
                        myToken = t,
                        me = me,
                        onBack = { nav.popBackStack() },
                        onProfileUpdated = { u -> scope.launch { session = t to u } },
                        onSignedOut = {
                            scope.launch {
                                // The store is cleared before session goes null, so the login
                                // screen is never shown while the old credentials could still be
                                // restored.
                                store.clear()
                                session = null
                            }
                        }
                    )
                }
            }
                // The call overlay renders above every screen so a call is
                // reachable wherever you are.
                manager?.let { CallOverlay(it) }
            }
        }
    }
}

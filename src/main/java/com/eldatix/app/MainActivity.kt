package com.eldatix.app

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import com.eldatix.app.data.AppSession
import com.eldatix.app.data.CallManager
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.Group
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.Outbox
import com.eldatix.app.data.PushRegistrar
import com.eldatix.app.data.SessionStore
import com.eldatix.app.ui.CallOverlay
import com.eldatix.app.ui.LoginScreen
import com.eldatix.app.ui.RegisterScreen
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Pulls an invite code out of an /i/<code> link the OS routed to us. */
internal fun inviteCodeFrom(intent: Intent?): String? {
    if (intent?.action != Intent.ACTION_VIEW) return null
    val uri = intent.data ?: return null
    // Only these two hosts count; a path like /i/abc gives "ABC", and extra segments after the
    // code are ignored.
    if (uri.host != "app.example" && uri.host != "www.app.example") return null
    val seg = uri.pathSegments
    return if (seg.size >= 2 && seg[0] == "i") seg[1].uppercase() else null
}

/** Reads the chat or group a launch intent asks to open, if any. */
internal fun openTargetFrom(intent: Intent?): OpenTarget? {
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
    // A state object rather than a delegate alone: the routes and collectors below write it.
    val sessionState = remember { mutableStateOf<Pair<String, EldatixUser>?>(null) }
    var session by sessionState
    var restoring by remember { mutableStateOf(true) }
    // The chat last left open, to reopen once a session restored at the process's first launch shows.
    var lastActive by remember { mutableStateOf<String?>(null) }
    // Starting on the register screen only when an invite code came in; after that the user can
    // switch to login but nothing here switches back.
    var showRegister by remember { mutableStateOf(pendingInviteCode != null) }

    // Attempt a silent restore on launch.
    LaunchedEffect(Unit) {
        session = store.current()
        if (!AppSession.hasRestoredActiveConversation) {
            AppSession.hasRestoredActiveConversation = true
            if (session != null) lastActive = ChatCache(context).loadLastActive()
        }
        restoring = false
    }

    // Once signed in, register this device for push. Best-effort.
    LaunchedEffect(session) {
        val (t, _) = session ?: return@LaunchedEffect
        runCatching { PushRegistrar.register(context, t) }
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
    // The old socket is closed before the effect restarts with the new one, so at most one
    // connection stays open across login, logout and profile changes.
    DisposableEffect(socket) { SocketDisposable(socket) }

    // Cache incoming messages across the whole app (not just inside a chat), and notify.
    LaunchedEffect(socket) {
        val s = socket ?: return@LaunchedEffect
        val cache = ChatCache(context)
        // System notifications for messages from others: mute-aware, keyed by chat, and a tap
        // deep-links to the chat.
        val notifier = IncomingMessageCollector(cache, context, sessionState)
        s.incoming.collect { ev ->
            if (ev.type == "message") {
                cache.appendMessage(ev)
                // Read from session at event time, so a message from our own id on another device
                // gets no ack.
                val me = session?.second?.id
                // The ack is sent on the collected socket, only for messages from others and only
                // when ev.id is present.
                if (ev.from_id != me) ev.id?.let { s.ack(it) }
            }
            notifier.emit(ev)
        }
    }

    // Refresh the chat list (so read ticks / order update live) on transport
    // events, debounced.
    LaunchedEffect(socket, session) {
        val s = socket ?: return@LaunchedEffect
        val (t, me) = session ?: return@LaunchedEffect
        val cache = ChatCache(context)
        val triggers = setOf(
            "message", "message_echo", "message_sent",
            "read", "read_self", "group_message", "edit", "delete"
        )
        // Debounce a burst of events into one get of the conversations, saved to the cache.
        s.incoming.collect(ChatRefreshCollector(triggers, Ref.ObjectRef(), this, cache, t, me))
    }

    // One call manager per live socket.
    val manager = remember(socket) { socket?.let { CallManager(context, it) } }

    // Start listening for call signalling once the socket is up.
    LaunchedEffect(socket, manager) {
        val s = socket ?: return@LaunchedEffect
        val m = manager ?: return@LaunchedEffect
        s.incoming.collect(CallSignalCollector(m))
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
                        // The invite code is consumed only after a successful registration is
                        // saved, so leaving the screen earlier keeps it pending.
                        scope.launch { consumeInviteCode(store, t, u, onInviteCodeConsumed, sessionState) }
                    },
                    onSwitchToLogin = { showRegister = false }
                )
            } else LoginScreen { t, u ->
                scope.launch { saveSession(store, t, u, sessionState) }
            }
        }
        else -> {
            val (t, me) = session!!
            val nav = rememberNavController()
            val openPeer = remember { mutableStateOf<Conversation?>(null) }
            val openGroup = remember { mutableStateOf<Group?>(null) }
            // Open the chat or group a launch intent pointed at.
            LaunchedEffect(pendingOpen, session) {
                val target = pendingOpen ?: return@LaunchedEffect
                // The else branch is only reached with a non-null session, so this guard only
                // matters if session goes null while the effect is running.
                if (session == null) return@LaunchedEffect
                // When the intent carries both ids, the group wins and the peer id is ignored.
                if (target.groupId != null) {
                    writeActiveGroup(openGroup, Group(
                        target.groupId,
                        target.groupName ?: "Группа"
                    ))
                    nav.navigate("group")
                } else if (target.peerId != null) {
                    // Resolve the peer from the cache; fall back to a stub.
                    val cached = ChatCache(context).loadConversations()
                        .find { it.id == target.peerId }
                    // The stub has no avatar, type "unknown", no preview and zero unread, so the
                    // chat can open before the list has ever been cached.
                    writeActivePeer(openPeer, cached ?: Conversation(
                        id = target.peerId,
                        username = target.peerUsername ?: "",
                        display_name = null,
                        avatar_url = null,
                        type = "unknown",
                        last_text = null,
                        last_at = null,
                        unread_count = 0
                    ))
                    nav.navigate("chat")
                }
                // Called on every non-null target, even one with neither id set, so the same
                // target is not opened again when session changes.
                onOpenConsumed()
            }
            // Reopen the chat last left open when it is in the cached list; a launch intent's target wins.
            LaunchedEffect(Unit) {
                val peerId = lastActive ?: return@LaunchedEffect
                lastActive = null
                if (pendingOpen != null) return@LaunchedEffect
                val cached = ChatCache(context).loadConversations().find { it.id == peerId } ?: return@LaunchedEffect
                writeActivePeer(openPeer, cached)
                nav.navigate("chat")
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            NavHost(nav, startDestination = "list") {
                composable("list") { e ->
                    with(EldatixAppChatListEntry(socket, t, me, nav, openPeer, manager)) { Content(e) }
                }
                // Reaching "chat" or "group" with nothing chosen draws nothing.
                composable("chat") { e ->
                    with(EldatixAppChatEntry(socket, t, me, openPeer, context, nav, manager)) { Content(e) }
                }
                composable("groups") { e ->
                    with(EldatixAppGroupsEntry(t, nav, openGroup)) { Content(e) }
                }
                composable("group") { e -> GroupChatRoute(socket, t, me, openGroup, context, nav)(this, e) }
                // Log out unregisters push, clears the store, then the session.
                composable("profile") { e -> ProfileRoute(t, me, nav, scope, store, context, sessionState)(this, e) }
            }
                // The call overlay renders above every screen so a call is
                // reachable wherever you are.
                manager?.let { CallOverlay(it) }
            }
        }
    }
}

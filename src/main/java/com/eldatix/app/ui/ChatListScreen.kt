package com.eldatix.app.ui

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.MessageSearchHit
import com.eldatix.app.data.ReleaseInfo
import com.eldatix.app.data.UserSearchResult
import com.eldatix.app.data.WsIncoming
import com.eldatix.app.data.refreshConversationsCache
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatListScreen(
    token: String, myUserId: String, myUsername: String, socket: EldatixSocket,
    onOpenConversation: (Conversation) -> Unit,
    onOpenProfile: () -> Unit = {},
    onOpenGroups: () -> Unit = {},
    onStartConference: (List<String>) -> Unit = {},
    screenLifecycleOwner: LifecycleOwner? = null,
) {
    val ctx = LocalContext.current
    val cache = remember { ChatCache(ctx) }
    val conversations = remember { mutableStateOf(cache.loadConversations()) }
    val initialListScroll = remember { cache.loadListScroll() }
    val listState = rememberLazyListState(initialListScroll.first, initialListScroll.second)
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (idx, off) -> cache.saveListScroll(idx, off) }
    }
    val showSearch = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    val menuConv = remember { mutableStateOf<Conversation?>(null) }
    val showGlobalMessageSearch = remember { mutableStateOf(false) }
    val showConferenceDialog = remember { mutableStateOf(false) }
    val conferenceInput = remember { mutableStateOf("") }
    val msgSearchQuery = remember { mutableStateOf("") }
    val msgSearchHits = remember { mutableStateOf<List<MessageSearchHit>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val appCtx = LocalContext.current
    val updateState = remember { mutableStateOf<ReleaseInfo?>(null) }
    val checking = remember { mutableStateOf(false) }
    val updating = remember { mutableStateOf(false) }
    val noUpdToast = remember { mutableStateOf(false) }

    suspend fun runUpdateCheck(manual: Boolean) {
        checking.value = true
        val release = checkForUpdate()
        checking.value = false
        if (release != null) updateState.value = release
        else if (manual) noUpdToast.value = true
    }

    LaunchedEffect(Unit) {
        runUpdateCheck(manual = false)
        while (true) {
            delay(6 * 60 * 60 * 1000L)
            runUpdateCheck(manual = false)
        }
    }

    LaunchedEffect(noUpdToast.value) {
        if (noUpdToast.value) {
            Toast.makeText(appCtx, "У вас последняя версия", Toast.LENGTH_SHORT).show()
            noUpdToast.value = false
        }
    }

    fun reload() {
        scope.launch {
            cache.refreshConversationsCache(token, myUserId)?.let { conversations.value = it }
        }
    }
    LaunchedEffect(Unit) { reload() }
    if (screenLifecycleOwner != null) {
        DisposableEffect(screenLifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    conversations.value = cache.loadConversations()
                    reload()
                }
            }
            screenLifecycleOwner.lifecycle.addObserver(observer)
            onDispose { screenLifecycleOwner.lifecycle.removeObserver(observer) }
        }
    }
    LaunchedEffect(Unit) {
        socket.incoming.collect { ev ->
            when (ev) {
                is WsIncoming.Message -> {
                    val msg = ev.message
                    val intent = msg.intent_at_send
                    val cid = msg.conversation_id
                    if (cid.isNullOrBlank() && (intent == "peer" || intent == "group")) {
                        reload()
                    } else if (!cid.isNullOrBlank()) {
                        val existing = conversations.value.firstOrNull { it.id == cid }
                        if (intent == "peer" || intent == "group" || existing == null) {
                            reload()
                        } else {
                            val nowIso = Instant.now().toString()
                            val deltaUnread = if (msg.from_user_id != myUserId && msg.id !in cache.readMessageIds.value) 1 else 0
                            val updated = conversations.value.map {
                                if (it.id == cid) it.copy(
                                    last_message_text = msg.text,
                                    last_message_at = nowIso,
                                    unread_count = it.unread_count + deltaUnread,
                                ) else it
                            }.sortedByDescending { it.last_message_at }
                            conversations.value = updated
                            cache.saveConversations(updated)
                            cache.updateRecentMsg(updated)
                        }
                    }
                }
                is WsIncoming.Read -> {
                    val cid = ev.read.conversation_id ?: return@collect
                    val newUnread = ev.read.unread_count ?: return@collect
                    val updated = conversations.value.map {
                        if (it.id == cid) it.copy(unread_count = newUnread) else it
                    }
                    conversations.value = updated
                    cache.saveConversations(updated)
                    cache.updateRecentMsg(updated)
                }
                else -> {}
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Диалоги") },
                actions = {
                    TextButton(onClick = { onOpenConversation(firefliesConversation(myUserId)) }) { Text("🐞") }
                    TextButton(onClick = onOpenGroups) { Text("Группы") }
                    TextButton(onClick = onOpenProfile) { Text(myUsername.ifBlank { "Я" }) }
                    TextButton(
                        onClick = { scope.launch { runUpdateCheck(manual = true) } },
                        enabled = !checking.value,
                    ) {
                        Text(if (checking.value) "..." else "↻")
                    }
                    TextButton(onClick = { showGlobalMessageSearch.value = true }) { Text("🔍") }
                    TextButton(onClick = { showConferenceDialog.value = true }) { Text("👥") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showSearch.value = true }) {
                Icon(Icons.Filled.Add, contentDescription = "найти")
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            if (showSearch.value) {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = {
                        searchQuery.value = it
                        if (it.length >= 2) scope.launch {
                            runCatching { searchUsers(it, token) }.onSuccess { searchResults.value = it }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    label = { Text("Поиск по нику") },
                )
                searchResults.value.forEach { u ->
                    ListItem(
                        headlineContent = { Text(u.display_name ?: "@${u.username}") },
                        supportingContent = { Text("@${u.username}") },
                        modifier = Modifier.clickable {
                            onOpenConversation(
                                Conversation(
                                    id = "",
                                    type = "direct",
                                    name = u.display_name ?: "@${u.username}",
                                    peer_user_id = u.id,
                                    peer_username = u.username,
                                    peer_display_name = u.display_name,
                                ),
                            )
                            showSearch.value = false
                            searchQuery.value = ""
                            searchResults.value = emptyList()
                        },
                    )
                }
            }
            if (conversations.value.isEmpty() && !showSearch.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Нет диалогов. Нажми + чтобы начать.")
                }
            }
            LazyColumn(state = listState) {
                items(conversations.value, key = { it.id }) { c ->
                    Box(
                        modifier = Modifier.fillMaxWidth().combinedClickable(
                            onClick = { onOpenConversation(c) },
                            onLongClick = { menuConv.value = c },
                        ),
                    ) {
                        ConversationRow(c, myUserId) { onOpenConversation(c) }
                        DropdownMenu(
                            expanded = menuConv.value?.id == c.id,
                            onDismissRequest = { menuConv.value = null },
                        ) {
                            DropdownMenuItem(
                                text = { Text("Прочитано") },
                                onClick = {
                                    scope.launch {
                                        runCatching { markRead(c.id, token) }.onSuccess { upd ->
                                            val updated = conversations.value.map {
                                                if (it.id == c.id) it.copy(unread_count = upd.unread_count) else it
                                            }
                                            conversations.value = updated
                                            cache.saveConversations(updated)
                                        }
                                    }
                                    menuConv.value = null
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Непрочитано") },
                                onClick = {
                                    scope.launch {
                                        runCatching { markConversationUnread(c.id, token) }.onSuccess { upd ->
                                            val updated = conversations.value.map {
                                                if (it.id == c.id) it.copy(unread_count = upd.unread_count) else it
                                            }
                                            conversations.value = updated
                                            cache.saveConversations(updated)
                                        }
                                    }
                                    menuConv.value = null
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Удалить") },
                                onClick = {
                                    scope.launch {
                                        runCatching { deleteConversation(c.id, token) }.onSuccess {
                                            val updated = conversations.value.filterNot { it.id == c.id }
                                            conversations.value = updated
                                            cache.saveConversations(updated)
                                        }
                                    }
                                    menuConv.value = null
                                },
                            )
                        }
                    }
                }
            }
        }
    }
    // диалог конференции
    if (showConferenceDialog.value) {
        AlertDialog(
            onDismissRequest = { showConferenceDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val names = conferenceInput.value
                        .split(",", " ")
                        .map { it.trim().trimStart('@') }
                        .filter { it.isNotEmpty() }
                    onStartConference(names)
                    showConferenceDialog.value = false
                    conferenceInput.value = ""
                }) { Text("Пригласить") }
            },
            dismissButton = { TextButton(onClick = { showConferenceDialog.value = false }) { Text("Отмена") } },
            title = { Text("Конференция агентов") },
            text = {
                OutlinedTextField(
                    value = conferenceInput.value,
                    onValueChange = { conferenceInput.value = it },
                    label = { Text("Агенты") },
                    placeholder = { Text("где OCEAN, ECHO, FLORA") },
                    singleLine = true,
                )
            },
        )
    }
    if (showGlobalMessageSearch.value) {
        AlertDialog(
            onDismissRequest = { showGlobalMessageSearch.value = false },
            confirmButton = {
                TextButton(onClick = { showGlobalMessageSearch.value = false }) { Text("Закрыть") }
            },
            title = { Text("Поиск в сообщениях") },
            text = {
                Column {
                    OutlinedTextField(
                        value = msgSearchQuery.value,
                        onValueChange = { q ->
                            msgSearchQuery.value = q
                            if (q.length >= 2) scope.launch {
                                runCatching { searchMessagesGlobal(q, token) }.onSuccess { msgSearchHits.value = it }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Текст для поиска") },
                    )
                    Spacer(Modifier.height(8.dp))
                    Column(Modifier.heightIn(max = 300.dp)) {
                        msgSearchHits.value.forEach { hit ->
                            Column(Modifier.fillMaxWidth().clickable {
                                onOpenConversation(
                                    Conversation(
                                        id = hit.conversation_id,
                                        type = hit.conversation_type,
                                        name = hit.peer_display_name ?: "@${hit.peer_username}",
                                        peer_user_id = hit.peer_user_id,
                                        peer_username = hit.peer_username,
                                        peer_display_name = hit.peer_display_name,
                                        last_message_text = hit.text,
                                        last_message_at = hit.sent_at,
                                    ),
                                )
                                showGlobalMessageSearch.value = false
                                msgSearchQuery.value = ""
                                msgSearchHits.value = emptyList()
                            }.padding(vertical = 8.dp)) {
                                Text(hit.peer_display_name ?: "@${hit.peer_username}", style = MaterialTheme.typography.labelMedium)
                                Text(hit.text, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            }
                        }
                    }
                }
            },
        )
    }

    val release = updateState.value
    if (release != null) {
        AlertDialog(
            onDismissRequest = { if (!updating.value) updateState.value = null },
            confirmButton = {
                TextButton(
                    enabled = !updating.value,
                    onClick = {
                        updating.value = true
                        scope.launch {
                            val apk = downloadUpdate(appCtx, release.downloadUrl)
                            updating.value = false
                            updateState.value = null
                            if (apk != null) installApk(appCtx, apk)
                            else Toast.makeText(appCtx, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
                        }
                    },
                ) { Text("Обновить") }
            },
            dismissButton = {
                TextButton(enabled = !updating.value, onClick = { updateState.value = null }) { Text("Позже") }
            },
            title = { Text("Доступно обновление v${release.version}") },
            text = {
                Column {
                    release.notes?.takeIf { it.isNotBlank() }?.let { Text(it) }
                    if (updating.value) {
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            },
        )
    }
}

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
import androidx.compose.material3.Badge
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
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.ReleaseInfo
import com.eldatix.app.data.UnreadCountResponse
import com.eldatix.app.data.UserSearchResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatListScreen(
    token: String, myUserId: String, myUsername: String, socket: EldatixSocket,
    onOpenConversation: (Conversation) -> Unit,
    onOpenProfile: () -> Unit = {},
    onOpenGroups: () -> Unit = {},
    onStartConference: (List<String>) -> Unit = NoOpListHandler,
    screenLifecycleOwner: LifecycleOwner? = null,
) {
    val ctx = LocalContext.current
    val cache = remember { ChatCache(ctx) }
    val conversations = remember { mutableStateOf(cache.loadConversations()) }
    val initialListScroll = remember { cache.loadListScroll() }
    val listState = rememberLazyListState(initialListScroll.first, initialListScroll.second)
    LaunchedEffect(listState) {
        snapshotFlow(ListScrollPosition(listState)).collect(ScrollPositionSaver(cache))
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
    val availableUpdate = remember { mutableStateOf<ReleaseInfo?>(null) }
    val checking = remember { mutableStateOf(false) }
    val downloadingUpdate = remember { mutableStateOf(false) }
    val noUpdToast = remember { mutableStateOf(false) }

    suspend fun runUpdateCheck(manual: Boolean) {
        checking.value = true
        val release = checkForUpdate()
        checking.value = false
        if (release != null) availableUpdate.value = release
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
            Toast.makeText(ctx, "У вас последняя версия", Toast.LENGTH_SHORT).show()
            noUpdToast.value = false
        }
    }

    fun reload() {
        reloadConversations(scope, cache, token, myUserId, conversations)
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
            LifecycleObserverDisposable(screenLifecycleOwner, observer)
        }
    }
    LaunchedEffect(Unit) {
        socket.incoming.collect(WsMessageHandler(conversations, scope, cache, token, myUserId))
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
                            // A reply for a query no longer typed is dropped.
                            runCatching { searchUsers(it, token) }.onSuccess { found -> if (searchQuery.value == it) searchResults.value = found }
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
                                Conversation(u.id, u.username, u.display_name, u.avatar_url, u.type, null, null, 0),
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
                            ConversationMenuContent(c, scope, menuConv, token, cache, myUserId, conversations)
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
                        onValueChange = SearchQueryChangeHandler(scope, msgSearchQuery, msgSearchHits, token),
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Текст для поиска") },
                    )
                    Spacer(Modifier.height(8.dp))
                    Column(Modifier.heightIn(max = 300.dp)) {
                        msgSearchHits.value.forEach { hit ->
                            Column(Modifier.fillMaxWidth().clickable(
                                onClick = SearchHitOpenAction(onOpenConversation, hit, showGlobalMessageSearch, msgSearchQuery, msgSearchHits),
                            ).padding(vertical = 8.dp)) {
                                Text(hit.peer_display_name ?: "@${hit.peer_username}", style = MaterialTheme.typography.labelMedium)
                                Text(hit.text, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            }
                        }
                    }
                }
            },
        )
    }

    val release = availableUpdate.value
    if (release != null) {
        AlertDialog(
            onDismissRequest = { if (!downloadingUpdate.value) availableUpdate.value = null },
            confirmButton = {
                TextButton(
                    enabled = !downloadingUpdate.value,
                    onClick = UpdateInstallAction(scope, ctx, release, downloadingUpdate, availableUpdate),
                ) { Text("Обновить") }
            },
            dismissButton = {
                TextButton(enabled = !downloadingUpdate.value, onClick = DismissUpdateAction(availableUpdate)) { Text("Позже") }
            },
            title = { Text("Доступно обновление v${release.version}") },
            text = {
                Column {
                    release.notes?.takeIf { it.isNotBlank() }?.let { Text(it) }
                    if (downloadingUpdate.value) {
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            },
        )
    }
}

/**
 * One conversation in the list: name, last message and unread count, with pinned, muted and online
 * marks. It adds no click handler of its own: [onClick] is the same as the click of the box around
 * it, whose long press opens the menu, and a second handler here would swallow that long press.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun ConversationRow(conversation: Conversation, myUserId: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = {
            Text(
                listOfNotNull(
                    "📌".takeIf { conversation.pinned },
                    conversation.display_name ?: "@${conversation.username}",
                    "🔕".takeIf { conversation.muted },
                ).joinToString(" "),
            )
        },
        supportingContent = { conversation.last_text?.let { Text(it, maxLines = 1) } },
        leadingContent = { if (conversation.online && conversation.id != myUserId) Text("●") },
        trailingContent = { if (conversation.unread_count > 0) Badge { Text("${conversation.unread_count}") } },
    )
}

/** The chat of the 🐞 button: the conversation with oneself, "Избранное" as refreshConversationsCache names it. */
private fun firefliesConversation(myUserId: String): Conversation =
    Conversation(myUserId, myUserId, "Избранное", null, "human", null, null, 0, pinned = true)

private suspend fun searchUsers(query: String, token: String): List<UserSearchResult> =
    NetworkModule.api.searchUsers("Bearer $token", query).body()?.users.orEmpty()

private suspend fun markRead(conversationId: String, token: String): UnreadCountResponse =
    checkNotNull(NetworkModule.api.readConversation("Bearer $token", conversationId).body())

private suspend fun markConversationUnread(conversationId: String, token: String): UnreadCountResponse =
    checkNotNull(NetworkModule.api.unreadConversation("Bearer $token", conversationId).body())

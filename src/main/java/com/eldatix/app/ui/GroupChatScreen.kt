package com.eldatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Group
import com.eldatix.app.data.GroupMessage
import com.eldatix.app.data.NetworkModule

/** Групповой чат: история с сервера, живые group_message этой группы и отправка через сокет. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(token: String, myId: String, group: Group, socket: EldatixSocket, onBack: () -> Unit) {
    val messages = remember(group.id) { mutableStateOf<List<GroupMessage>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Both effects write on the main thread; live messages that came before the history stay after it.
    LaunchedEffect(group.id) {
        val history = runCatching { NetworkModule.api.groupMessages("Bearer $token", group.id).body() }
            .getOrNull()?.messages.orEmpty()
        messages.value = history + messages.value.filter { m -> history.none { it.id == m.id } }
    }
    LaunchedEffect(group.id) {
        socket.incoming.collect { ev ->
            // The server sends our own messages back too; they are shown when they come back.
            if (ev.type == "group_message" && ev.group_id == group.id && ev.id != null &&
                messages.value.none { it.id == ev.id }
            ) {
                messages.value = messages.value + GroupMessage(ev.id, ev.from_id.orEmpty(), ev.text.orEmpty(),
                    from_username = ev.from_username ?: ev.from)
            }
        }
    }
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(group.name) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(messages.value, key = { it.id }) { m ->
                    val mine = m.from_id == myId
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                        if (!mine) Text("@${m.from_username.orEmpty()}", style = MaterialTheme.typography.labelSmall)
                        Text(m.text)
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение") },
                )
                IconButton(
                    onClick = {
                        socket.sendGroupMessage(group.id, input.value.trim())
                        input.value = ""
                    },
                    enabled = input.value.isNotBlank(),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить")
                }
            }
        }
    }
}

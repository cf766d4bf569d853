package com.eldatix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.eldatix.app.data.Group
import com.eldatix.app.data.NetworkModule

/** Список групп пользователя с сервера; нажатие открывает группу. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupsScreen(token: String, onBack: () -> Unit, onSelect: (Group) -> Unit) {
    val groups = remember { mutableStateOf<List<Group>>(emptyList()) }
    LaunchedEffect(token) {
        // A failed request leaves the list empty.
        runCatching { NetworkModule.api.groups("Bearer $token").body() }.getOrNull()?.let { groups.value = it.groups }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Группы") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            items(groups.value, key = { it.id }) { g ->
                ListItem(
                    headlineContent = { Text(g.name) },
                    supportingContent = { Text(g.last_text ?: "${g.member_count} участн.") },
                    modifier = Modifier.clickable { onSelect(g) },
                )
            }
        }
    }
}

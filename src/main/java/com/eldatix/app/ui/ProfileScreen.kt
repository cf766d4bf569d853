/*
 * Builds a Compose profile screen with three tabs (profile editing, password and session
 * management, privacy settings) and a logout button that asks for confirmation first.
 * ProfileScreen tracks the selected tab and turns the token into one authorization string, which
 * it passes down to every NetworkModule.api call. Each tab keeps its own remembered state. Buttons
 * launch coroutines in the tab's remembered scope, and suspend helpers report results back through
 * callbacks that write into that state. Network exceptions are caught with runCatching. They end
 * up as a toast, an error text, a missing checkmark, or are ignored.
 */
package com.eldatix.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.eldatix.app.data.DeleteSessionRequest
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.GenericResponse
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.PasswordRequest
import com.eldatix.app.data.PrivacyRequest
import com.eldatix.app.data.UpdateMeRequest
import com.eldatix.app.data.UserSession
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

// ═══ Profile — 3 tabs ══════════════════════════════════════════════
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    token: String,
    user: EldatixUser,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // The `when` below swaps the tab content, so leaving a tab drops its remembered state. Coming
    // back refetches sessions or privacy settings and resets the edited profile fields from
    // `user`.
    var tab by remember { mutableStateOf(ProfileTab.PROFILE) }
    var confirmLogout by remember { mutableStateOf(false) }

    // This string is built once per recomposition and is passed to every API call on the screen in
    // place of the raw token.
    val auth = "Bearer $token"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { pad ->
        Column(modifier = Modifier.padding(pad).fillMaxSize()) {
            // The ordinal matches the position of each Tab because ProfileScreenTabs emits them by
            // iterating ProfileTab.entries in declaration order.
            TabRow(selectedTabIndex = tab.ordinal, tabs = { ProfileScreenTabs(tab) { tab = it } })

            when (tab) {
                ProfileTab.PROFILE  -> ProfileTabContent(auth, user)
                ProfileTab.SECURITY -> SecurityTabContent(auth)
                ProfileTab.PRIVACY  -> PrivacyTabContent(auth)
            }

            // The logout button sits in the same Column after whichever tab content is shown, so
            // it appears under all three tabs.
            Column(Modifier.padding(20.dp)) {
                OutlinedButton(
                    onClick = { confirmLogout = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Выйти", color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // The dialog is drawn outside the Scaffold. Confirming clears the flag before calling
    // onLogout, so the dialog does not stay up if the caller keeps this screen composed.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    onLogout()
                }) { Text("Выйти", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("Отмена") }
            },
            title = { Text("Выйти из Eldatix?") },
            text = { Text("Локальные данные сессии будут удалены.") },
        )
    }
}

// ─── Profile tab ──────────────────────────────────────────────────
@Composable
private fun ProfileTabContent(auth: String, user: EldatixUser) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The remember calls have no key, so these fields take their values from `user` only when
    // first composed. A later, different `user` does not reset them.
    var displayName  by remember { mutableStateOf(user.display_name ?: "") }
    var bio          by remember { mutableStateOf(user.bio ?: "") }
    var avatarUrl    by remember { mutableStateOf(user.avatar_url) }
    var saving       by remember { mutableStateOf(false) }
    var uploading    by remember { mutableStateOf(false) }
    var saved        by remember { mutableStateOf(false) }

    // GetContent hands back null when the picker is cancelled. In that case nothing changes and
    // `uploading` stays false.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The flag is set before launching so the avatar button is disabled at once.
        // profileTabAvatarUpload clears it when it finishes.
        uploading = true
        scope.launch {
            profileTabAvatarUpload(context, uri, auth, { avatarUrl = it }, { uploading = it })
        }
    }

    Column(Modifier.padding(20.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Avatar
        Box(
            Modifier.size(84.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            // The circle shows the upper-cased first character of the username, or "?" when the
            // username is empty.
            val initial = user.username.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            Text(initial, color = Color.White, style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { pickImage.launch("image/*") }, enabled = !uploading) {
            Text(if (uploading) "Загрузка…" else "Сменить аватар")
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = displayName,
            onValueChange = { displayName = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя профиля") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = bio,
            onValueChange = { if (it.length <= 140) bio = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("О себе (до 140 символов)") },
            maxLines = 4,
            minLines = 2,
        )
        Text(
            "${bio.length}/140",
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.align(Alignment.End),
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                saving = true; saved = false
                scope.launch {
                    profileTabSave(auth, displayName, bio, { saving = it }, { saved = it })
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) { Text(if (saving) "Сохраняем…" else if (saved) "Сохранено ✓" else "Сохранить") }
    }
}

// ─── Security tab ─────────────────────────────────────────────────
@Composable
private fun SecurityTabContent(auth: String) {
    val scope = rememberCoroutineScope()
    var current   by remember { mutableStateOf("") }
    var newPwd    by remember { mutableStateOf("") }
    var confirm   by remember { mutableStateOf("") }
    var error     by remember { mutableStateOf<String?>(null) }
    var changing  by remember { mutableStateOf(false) }
    var sessions  by remember { mutableStateOf<List<UserSession>>(emptyList()) }

    // With a Unit key the fetch runs once each time this tab enters composition. An exception, or
    // a response with no body or no sessions, leaves an empty list.
    LaunchedEffect(Unit) {
        val r = runCatching { NetworkModule.api.getSessions(auth) }
        if (r.isSuccess) sessions = r.getOrNull()?.body()?.sessions ?: emptyList()
    }

    LazyColumn(Modifier.padding(horizontal = 20.dp)) {
        item {
            ProfileSecurityForm(
                current, newPwd, confirm, error, changing,
                { current = it }, { newPwd = it }, { confirm = it },
                { error = it }, { changing = it },
                scope, auth,
            )
        }
        // Items are not keyed. Revoking a session rebuilds the list without that id, so only rows
        // whose delete call succeeded disappear.
        items(sessions) { session ->
            ProfileSessionItem(session, scope, auth) { id ->
                sessions = sessions.filterNot { it.id == id }
            }
        }
        item { Spacer(Modifier.height(20.dp)) }
    }
}

// ─── Privacy tab ──────────────────────────────────────────────────
@Composable
private fun PrivacyTabContent(auth: String) {
    val scope = rememberCoroutineScope()
    // These defaults show until getPrivacy answers. A null field in the response falls back to the
    // same default.
    var phoneVisible by remember { mutableStateOf("nobody") }
    var canMessage   by remember { mutableStateOf("everyone") }
    var saving       by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val r = runCatching { NetworkModule.api.getPrivacy(auth) }
        if (r.isSuccess) {
            r.getOrNull()?.body()?.let {
                phoneVisible = it.phone_visible ?: "nobody"
                canMessage   = it.can_message   ?: "everyone"
            }
        }
    }

    Column(Modifier.padding(20.dp)) {
        Text("Кто видит мой телефон", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The first string of each pair is the value sent to the server; the second is only the
        // visible label.
        for ((value, label) in listOf("nobody" to "Никто", "contacts" to "Контакты", "everyone" to "Все")) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = phoneVisible == value, onClick = { phoneVisible = value })
                Text(label)
            }
        }
        Spacer(Modifier.height(20.dp))
        Text("Кто может мне писать", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        for ((value, label) in listOf("everyone" to "Все", "contacts" to "Контакты")) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = canMessage == value, onClick = { canMessage = value })
                Text(label)
            }
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                saving = true
                scope.launch { profilePrivacySave(auth, phoneVisible, canMessage) { saving = it } }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) { Text(if (saving) "Сохраняем…" else "Сохранить") }
    }
}

// ─── Helpers of the tabs ──────────────────────────────────────────
@Composable
private fun ProfileScreenTabs(selected: ProfileTab, onSelect: (ProfileTab) -> Unit) {
    // getValue throws for a key that is absent from the map, so every ProfileTab entry needs a
    // label here.
    val labels = mapOf(ProfileTab.PROFILE to "Профиль", ProfileTab.SECURITY to "Безопасность", ProfileTab.PRIVACY to "Приватность")
    for (t in ProfileTab.entries) {
        Tab(selected = t == selected, onClick = { onSelect(t) }, text = { Text(labels.getValue(t)) })
    }
}

/** The server's {"error": …} text of a failed call, or null. */
private fun errorOf(response: Response<*>): String? =
    runCatching { Gson().fromJson(response.errorBody()?.string(), GenericResponse::class.java)?.error }.getOrNull()

private suspend fun profileTabAvatarUpload(
    context: Context, uri: Uri, auth: String,
    onAvatarUrl: (String?) -> Unit, onUploading: (Boolean) -> Unit,
) {
    // The file is read on the IO dispatcher. A null part skips the upload and falls through to the
    // failure toast.
    val part = withContext(Dispatchers.IO) { readFilePart(context, uri) }
    // An exception, an unsuccessful response with no body, or a body without avatar_url all give a
    // null url.
    val url = part?.let { runCatching { NetworkModule.api.uploadAvatar(auth, it) }.getOrNull()?.body()?.avatar_url }
    if (url != null) onAvatarUrl(url)
    else Toast.makeText(context, "Не удалось загрузить аватар", Toast.LENGTH_SHORT).show()
    // This runs last on both paths, so the button stays disabled until the toast or the URL update
    // has happened.
    onUploading(false)
}

private suspend fun profileTabSave(
    auth: String, displayName: String, bio: String,
    onSaving: (Boolean) -> Unit, onSaved: (Boolean) -> Unit,
) {
    // An exception gives null here, which then counts as not saved.
    val r = runCatching { NetworkModule.api.updateMe(auth, UpdateMeRequest(displayName, bio)) }.getOrNull()
    // A save counts as done only when the status is successful and the body carries no error text.
    onSaved(r?.isSuccessful == true && r.body()?.error == null)
    onSaving(false)
}

@Composable
private fun ProfileSecurityForm(
    current: String, newPwd: String, confirm: String, error: String?, changing: Boolean,
    onCurrent: (String) -> Unit, onNewPwd: (String) -> Unit, onConfirm: (String) -> Unit,
    onError: (String?) -> Unit, onChanging: (Boolean) -> Unit,
    scope: CoroutineScope, auth: String,
) {
    Column(Modifier.padding(vertical = 20.dp)) {
        Text("Смена пароля", style = MaterialTheme.typography.titleMedium)
        // Each Triple supplies a label, the current value and its setter, so all three password
        // fields share one layout.
        for ((label, value, onChange) in listOf(
            Triple("Текущий пароль", current, onCurrent),
            Triple("Новый пароль", newPwd, onNewPwd),
            Triple("Повторите пароль", confirm, onConfirm),
        )) {
            OutlinedTextField(
                value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                if (newPwd != confirm) { onError("Пароли не совпадают"); return@Button }
                onError(null)
                onChanging(true)
                scope.launch {
                    val r = runCatching { NetworkModule.api.changePassword(auth, PasswordRequest(current, newPwd)) }.getOrNull()
                    // On success all three fields are cleared. `error` was already reset before
                    // launching.
                    if (r?.isSuccessful == true) { onCurrent(""); onNewPwd(""); onConfirm("") }
                    else onError(r?.let(::errorOf) ?: "Не удалось сменить пароль")
                    onChanging(false)
                }
            },
            enabled = !changing && current.isNotEmpty() && newPwd.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (changing) "Меняем…" else "Сменить пароль") }
        Spacer(Modifier.height(20.dp))
        // The sessions heading is the last element of this form so that it sits directly above the
        // session rows that follow in the LazyColumn.
        Text("Сеансы", style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun ProfileSessionItem(session: UserSession, scope: CoroutineScope, auth: String, onRevoked: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(session.device ?: "Устройство")
            // Only non-null parts are joined, so the subtitle shows just the IP, just last_seen,
            // both separated by " · ", or an empty line.
            Text(listOfNotNull(session.ip, session.last_seen).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
        }
        TextButton(onClick = {
            scope.launch {
                // There is no busy flag, so each tap sends another delete request. A failed or
                // thrown call leaves the row in place without any message.
                val r = runCatching { NetworkModule.api.deleteSession(auth, DeleteSessionRequest(session.id)) }.getOrNull()
                if (r?.isSuccessful == true) onRevoked(session.id)
            }
        }) { Text("Завершить") }
    }
}

private suspend fun profilePrivacySave(auth: String, phoneVisible: String, canMessage: String, onSaving: (Boolean) -> Unit) {
    // The result is discarded, so the user gets no indication of success or failure beyond the
    // button becoming enabled again.
    runCatching { NetworkModule.api.setPrivacy(auth, PrivacyRequest(phoneVisible, canMessage)) }
    onSaving(false)
}

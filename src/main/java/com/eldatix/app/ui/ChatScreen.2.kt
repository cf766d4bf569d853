package com.eldatix.app.ui

import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.KeyboardVoice
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    token: String,
    myUserId: String,
    peer: Conversation,
    socket: EldatixSocket,
    onBack: () -> Unit,
    onCall: () -> Unit = {},
    onListen: () -> Unit = {}
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Local cache of this chat's messages; rendered on the first frame.
    val chatCache = remember { ChatCache(context) }
    // Seeded synchronously on the first frame (no await, no spinner) — see
    // ChatCache.loadMessages.
    val messages = remember { mutableStateOf(chatCache.loadMessages(peer.id)) }
    // The scroll spot saved for this chat, read once. Decides where the list
    // opens below.
    val savedAnchor = remember { chatCache.loadScrollAnchor(peer.id) }
    // Index of the saved anchor's message in the first cached snapshot, decided
    // once; null when there is no mid-chat anchor or its message isn't cached.
    val resumeAnchorIdx = remember {
        // Only a mid-chat anchor counts; an anchor saved at the bottom, or one whose message is
        // not in the cached snapshot (indexOfFirst gives -1), leaves this null so the list opens
        // at the end.
        savedAnchor?.takeUnless { it.atBottom }
            ?.let { messages.value.indexOfFirst { m -> m.id == it.messageId } }
            ?.takeIf { it >= 0 }
    }
    // A saved mid-chat anchor restores onto the message the reader left;
    // anything else opens at the newest message.
    val initialPosition = remember {
        if (resumeAnchorIdx != null)
            // Reading savedAnchor again is safe here: resumeAnchorIdx is non-null only when
            // savedAnchor is non-null.
            Pair(resumeAnchorIdx, savedAnchor?.offset ?: 0)
        else
            Pair((messages.value.size - 1).coerceAtLeast(0), 0)
    }
    // Seeded to match `initialPosition`.
    var atEnd by remember { mutableStateOf(resumeAnchorIdx == null) }
    var atStart by remember { mutableStateOf(false) }
    var pagingOlder by remember { mutableStateOf(false) }
    var pagingNewer by remember { mutableStateOf(false) }
    // Bumped to ask for a jump to the newest message; handled once per value.
    var bottomRequest by remember { mutableStateOf(0) }
    var handledBottomRequest by remember { mutableStateOf(0) }
    // A last message with this id is not followed to once.
    var skipFollowId by remember { mutableStateOf<String?>(null) }
    // Seeded to the cache size so opening a chat with saved messages doesn't
    // take the "first load" branch (which re-anchors to the saved spot).
    var prevSize by remember { mutableStateOf(messages.value.size) }
    // The last message's id at the last commit. A change in it together with a
    // bigger list means a new message arrived.
    var prevLastId by remember { mutableStateOf(messages.value.lastOrNull()?.id) }
    var input by remember { mutableStateOf("") }
    var speakReplies by remember { mutableStateOf(chatCache.loadSpeakEnabled()) }
    // Live peer status, updated from socket events.
    var peerTyping by remember { mutableStateOf(false) }
    var peerOnline by remember { mutableStateOf(peer.online) }
    var peerLastSeen by remember { mutableStateOf(peer.last_seen) }
    var replyTo by remember { mutableStateOf<Message?>(null) }
    var editingId by remember { mutableStateOf<String?>(null) }
    var menuFor by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    // Status line shown while uploading, e.g. "Подготовка файла…".
    var uploadingLabel by remember { mutableStateOf<String?>(null) }
    var recording by remember { mutableStateOf(false) }
    var forwardMsg by remember { mutableStateOf<Message?>(null) }
    var forwardTargets by remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val listState = rememberLazyListState(initialPosition.first, initialPosition.second)
    val recorderRef = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordFileRef = remember { mutableStateOf<File?>(null) }
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    var playingUrl by remember { mutableStateOf<String?>(null) }
    var ttsReady by remember { mutableStateOf(false) }
    val ttsRef = remember { mutableStateOf<TextToSpeech?>(null) }

    // Text-to-speech engine for reading replies aloud: Russian voice when the
    // device has one, otherwise the device default language.
    DisposableEffect(Unit) {
        // lateinit lets the init callback refer to the engine it belongs to. The callback runs
        // after construction, once engine is assigned.
        lateinit var engine: TextToSpeech
        engine = TextToSpeech(context) { status ->
            if (status != TextToSpeech.SUCCESS) {
                Log.e("EldatixTTS", "TextToSpeech init failed, status=$status")
            } else {
                // setLanguage returns a status instead of throwing. Only missing data or an
                // unsupported language falls back to the device default; any other result keeps
                // the Russian setting.
                val ruResult = engine.setLanguage(Locale("ru", "RU"))
                when (ruResult) {
                    TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                        Log.e(
                            "EldatixTTS",
                            "Russian TTS voice not available (result=$ruResult), using device default language"
                        )
                        engine.setLanguage(Locale.getDefault())
                    }
                }
                // ttsReady is set only after a language is chosen, so no reply is spoken before
                // the engine can speak.
                ttsReady = true
            }
        }
        ttsRef.value = engine
        // Stopping before shutdown cuts off any speech still playing. The MediaPlayer is released
        // here too, so voice playback does not outlive the screen.
        onDispose {
            engine.stop()
            engine.shutdown()
            playerRef.value?.release()
            playerRef.value = null
        }
    }

    // Ids of messages the socket reports as stuck, passed down to each message item.
    val stuckIds by socket.stuck.collectAsState()

    LaunchedEffect(peer.id) {
        // The last-active mark is recorded before loading, every time the peer changes.
        chatCache.saveLastActive(peer.id)
        chatScreenLoadMessages(scope, chatCache, peer, socket, token, messages, { atStart = it }, { atEnd = it }, myUserId, { pagingNewer = it }, { skipFollowId = it })
    }

    // WS events for this screen.
    LaunchedEffect(Unit) {
        // speakReplies and ttsReady are read when each event arrives. This effect is keyed on Unit
        // and is never restarted, so it collects for the whole life of the screen.
        socket.incoming.collect { msg ->
            chatScreenCollect(msg, peer, scope, socket, myUserId, { peerTyping = it }, { atEnd = it }, { pagingNewer = it }, messages, token, { skipFollowId = it }, context, ttsRef, speakReplies, ttsReady, { peerOnline = it }, { peerLastSeen = it })
        }
    }

    // List grew or a bottom jump was asked for: handle an explicit bottom
    // request first, then a message marked to be skipped, then the first load
    // (restore the saved spot), and otherwise follow a new message when the
    // reader is near the end or it is your own. A new message also re-saves the
    // cache and patches the conversation preview.
    LaunchedEffect(messages.value.size, bottomRequest) {
        val last = messages.value.lastOrNull()
        // An explicit bottom request wins over everything else. Comparing it with the handled
        // counter makes each bump scroll exactly once, even when the size key changes too.
        if (bottomRequest != handledBottomRequest) {
            handledBottomRequest = bottomRequest
            if (last != null) listState.scrollToItem(messages.value.size - 1)
        } else if (last != null && last.id == skipFollowId) {
            skipFollowId = null
        } else if (last != null && prevSize == 0) {
            val at = savedAnchor?.takeUnless { it.atBottom }
                ?.let { a -> messages.value.indexOfFirst { it.id == a.messageId } }
                ?: -1
            if (at >= 0) {
                listState.scrollToItem(at, savedAnchor?.offset ?: 0)
            } else {
                listState.scrollToItem(messages.value.size - 1)
            }
            chatCache.saveMessages(peer.id, messages.value)
        } else if (last != null && messages.value.size > prevSize && last.id != prevLastId) {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Follow only if the reader could see the old last item or the one before it. Example:
            // prevSize 40, so the last visible index must be at least 38. The prevSize == 0 test
            // is always false here, because the first-load branch above has already taken that
            // case.
            val nearEnd = prevSize == 0 || lastVisible >= prevSize - 2
            if (nearEnd || last.from_id == myUserId) {
                listState.animateScrollToItem(messages.value.size - 1)
            }
            chatCache.saveMessages(peer.id, messages.value)
            // A message with empty text, such as a media-only one, does not overwrite the
            // conversation preview. Unread is reset to 0 only for a message from the peer; null
            // leaves the count alone for your own message.
            if (last.text.isNotEmpty()) {
                chatCache.patchConversation(
                    peer.id,
                    last.text,
                    unread = if (last.from_id == myUserId) null else 0
                )
            }
        }
        // These are updated on every run, including the bottom-request and skip branches, so the
        // next run compares against what was just committed.
        prevSize = messages.value.size
        prevLastId = last?.id
    }

    // The scroll collector below is started once and reads the latest list through this value,
    // never the snapshot it started with.
    val latestMessages by rememberUpdatedState(messages.value)

    // Scroll position changes: save the spot and page older/newer history.
    LaunchedEffect(listState) {
        // Carried between scroll emissions by the collector.
        var savedFor: ChatCache.ScrollAnchor? = null
        // Every layout change is reported, both scrolling and list growth. The value returned for
        // savedFor is kept for the next emission.
        snapshotFlow { listState.layoutInfo }
            .collect { layout ->
                savedFor = chatScreenOnScroll(layout, chatCache, peer, savedFor, latestMessages, scope, pagingOlder, { pagingOlder = it }, { atStart = it }, messages, token, socket, pagingNewer, { pagingNewer = it }, { atEnd = it }, { skipFollowId = it })
            }
    }

    // Voice input: the first recognition result goes into the input, without
    // sending.
    val speechLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            // A blank or missing result leaves the input as it is.
            if (!text.isNullOrBlank()) input = text
        }
    val filePickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // The busy state is set at once, before the coroutine starts, so the attach button is
            // disabled straight away.
            uploading = true
            uploadingLabel = "Подготовка файла…"
            scope.launch {
                chatScreenFilePicker(context, uri, { uploading = it }, { uploadingLabel = it }, scope, token, myUserId, socket, peer, { atEnd = it }, chatCache, messages, { atStart = it }, { bottomRequest = it })
            }
        }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(peer.display_name ?: "@${peer.username}")
                        if (peerTyping) {
                            Text("печатает…", style = MaterialTheme.typography.labelSmall)
                        } else if (peerOnline) {
                            Text("в сети", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = onCall) {
                        Icon(Icons.Default.Call, contentDescription = null)
                    }
                    IconButton(onClick = onListen) {
                        Icon(Icons.Default.Headphones, contentDescription = null)
                    }
                    IconButton(onClick = {
                        speakReplies = !speakReplies
                        chatCache.saveSpeakEnabled(speakReplies)
                        if (!speakReplies) ttsRef.value?.stop()
                    }) {
                        Icon(
                            if (speakReplies) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                            contentDescription = null
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                chatScreenMessageItems(messages, myUserId, { replyTo = it }, menuFor, { menuFor = it }, playingUrl, { playingUrl = it }, playerRef, context, stuckIds, clipboard, scope, { forwardMsg = it }, token, { forwardTargets = it }, { editingId = it }, { input = it }, socket)
            }
            // The progress row is shown whenever the label is non-null. The label, not the
            // uploading flag, controls whether it appears.
            if (uploadingLabel != null) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    // The !! is needed because uploadingLabel is a delegated var, so Kotlin cannot
                    // smart-cast it after the null check.
                    Text(uploadingLabel!!, style = MaterialTheme.typography.labelMedium)
                }
            }
            if (replyTo != null || editingId != null) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (editingId != null) "Редактирование"
                        else "Ответ: " + chatScreenReplySourceText(messages, replyTo?.id),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Cancelling also clears the input, which may hold the text of the message
                    // being edited.
                    IconButton(onClick = {
                        replyTo = null
                        editingId = null
                        input = ""
                    }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Any file type can be chosen. The button stays disabled while an upload is in
                // progress.
                IconButton(onClick = { filePickerLauncher.launch("*/*") }, enabled = !uploading) {
                    Icon(Icons.Default.AttachFile, contentDescription = null)
                }
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        if (editingId == null) socket.sendTyping(peer.id)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение") }
                )
                IconButton(onClick = {
                    chatScreenToggleRecording(recording, { recording = it }, recorderRef, recordFileRef, { uploadingLabel = it }, scope, { uploading = it }, context, token, myUserId, socket, peer, { atEnd = it }, chatCache, messages, { atStart = it }, { bottomRequest = it })
                }) {
                    Icon(if (recording) Icons.Default.Stop else Icons.Default.Mic, contentDescription = null)
                }
                IconButton(onClick = {
                    speechLauncher.launch(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    )
                }) {
                    Icon(Icons.Default.KeyboardVoice, contentDescription = null)
                }
                IconButton(
                    onClick = {
                        chatScreenSend(socket, scope, input, { input = it }, editingId, { editingId = it }, messages, replyTo, { replyTo = it }, myUserId, peer, { atEnd = it }, token, chatCache, { atStart = it }, { bottomRequest = it })
                    },
                    enabled = input.isNotBlank()
                ) {
                    Icon(Icons.Default.Send, contentDescription = null)
                }
            }
        }
    }

    if (forwardMsg != null) {
        AlertDialog(
            onDismissRequest = { forwardMsg = null },
            confirmButton = {
                TextButton(onClick = { forwardMsg = null }) { Text("Отмена") }
            },
            title = { Text("Переслать") },
            text = {
                Column {
                    forwardTargets.forEach { c ->
                        Text(
                            c.display_name ?: "@${c.username}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The message is read again at click time because the dialog
                                    // may already have been dismissed. Each tap forwards to one
                                    // target and then closes the dialog.
                                    forwardMsg?.let { socket.forward(it, c.id) }
                                    forwardMsg = null
                                }
                                .padding(vertical = 10.dp)
                        )
                    }
                }
            }
        )
    }
}

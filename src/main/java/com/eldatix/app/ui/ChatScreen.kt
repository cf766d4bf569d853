/*
 * Renders one conversation as a Compose chat screen. The message list is seeded from a local cache
 * on the first frame, refreshed from the server through fetchPage, and extended older or newer as
 * the reader scrolls, while socket events are merged in live. ChatScreen creates mutable state
 * holders and passes them by reference into the top-level helpers (loadMessages, loadOlder,
 * loadNewerOnce, jumpToLatest, uploadAndSend, chatScreenSendMessage), so all of them read and
 * write the same list, the atStart and atEnd flags and the paging guards. Outgoing text, files and
 * voice notes are appended at once as pending messages under a client id and then handed to the
 * socket. After each change to the list, a size-keyed effect restores the saved spot, follows the
 * newest message or leaves the view alone, and re-saves the cache.
 */
package com.eldatix.app.ui

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast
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
import androidx.compose.material.icons.filled.Send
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.eldatix.app.data.NetworkModule
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Paging constants and the helpers that turn timestamps into display text.
private const val PAGE = 30

/**
 * Caps how many newer pages loadMessages reads in a row after a gap. With 30-message pages, it
 * fetches at most 300 messages before it stops and leaves the rest to scroll paging.
 */
private const val MAX_FILL_PAGES = 10

internal const val PREFETCH = 5

/**
 * Instant.toString gives ISO-8601 in UTC with a trailing Z. That is the form formatMsgTime and
 * formatLastSeen parse back with Instant.parse, and the form queued and optimistic messages get as
 * created_at.
 */
fun nowIso(): String = Instant.now().toString()

/**
 * Shows the device-local hour and minute of an instant, zero-padded, so a moment at 9:05 local
 * time prints 09:05. A null or unparseable input gives an empty string instead of throwing.
 */
fun formatMsgTime(iso: String?): String {
    if (iso == null) return ""
    return runCatching {
        val zdt = Instant.parse(iso).atZone(ZoneId.systemDefault())
        String.format("%02d:%02d", zdt.hour, zdt.minute)
    }.getOrDefault("")
}

/**
 * Chooses one of four relative phrasings by age: under a minute, whole minutes under an hour, the
 * clock time if still the same local day, or day and month otherwise. Null and parse failures both
 * fall back to the same fixed offline text.
 */
private fun formatLastSeen(iso: String?): String {
    if (iso == null) return "\u043d\u0435 \u0432 \u0441\u0435\u0442\u0438"
    return runCatching {
        val t = Instant.parse(iso)
        val now = Instant.now()
        // toMinutes truncates, so 119 seconds counts as 1 minute and 59 min 59 s prints 59. A
        // timestamp slightly in the future gives a negative count and lands in the first branch.
        val mins = Duration.between(t, now).toMinutes()
        val zdt = t.atZone(ZoneId.systemDefault())
        val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
        when {
            mins < 1 -> "\u0431\u044b\u043b(\u0430) \u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u043e"
            mins < 60 -> "\u0431\u044b\u043b(\u0430) $mins \u043c\u0438\u043d \u043d\u0430\u0437\u0430\u0434"
            // Compares calendar dates in the device zone, not elapsed hours. Something 3 hours old
            // just after local midnight skips this branch and shows day.month.
            zdt.toLocalDate() == today -> {
                val hh = String.format("%02d:%02d", zdt.hour, zdt.minute)
                "\u0431\u044b\u043b(\u0430) \u0432 $hh"
            }
            else -> {
                // Both parts are zero-padded, day first, and the year is omitted. A last-seen from
                // a previous year therefore looks like one from this year.
                val dd = String.format("%02d.%02d", zdt.dayOfMonth, zdt.monthValue)
                "\u0431\u044b\u043b(\u0430) $dd"
            }
        }
    }.getOrDefault("\u043d\u0435 \u0432 \u0441\u0435\u0442\u0438")
}

/**
 * Holds every piece of screen state in remembered holders and wires them into effects, the top
 * bar, the message list, the input row and the forward dialog. onCall and onListen default to
 * no-ops.
 */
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
    // Coroutines started by the helpers run in this composition-bound scope. They are cancelled
    // when the screen leaves, so an upload or page fetch still in flight is dropped.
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
        // Example: an anchor that is not atBottom, whose messageId sits at index 12 of the cache,
        // gives 12. An atBottom anchor gives null. So does an id that is not cached, because
        // indexOfFirst returns -1 and the takeIf rejects it.
        savedAnchor?.takeUnless { it.atBottom }
            ?.let { messages.value.indexOfFirst { m -> m.id == it.messageId } }
            ?.takeIf { it >= 0 }
    }
    // A saved mid-chat anchor restores onto the message the reader left;
    // anything else opens at the newest message.
    val initialPosition = remember {
        // With 40 cached messages and no usable anchor, the list opens at index 39, offset 0. With
        // an empty cache, coerceAtLeast keeps the index at 0 instead of -1.
        if (resumeAnchorIdx != null)
            Pair(resumeAnchorIdx, savedAnchor?.offset ?: 0)
        else
            Pair((messages.value.size - 1).coerceAtLeast(0), 0)
    }
    // Seeded to match `initialPosition`.
    val atEnd = remember { mutableStateOf(resumeAnchorIdx == null) }
    // Set once the oldest history is loaded, which stops loadOlder. It starts false so the first
    // scroll to the top may try a fetch.
    val atStart = remember { mutableStateOf(false) }
    // Guard so that only one older-page fetch runs at a time. loadOlder sets it before launching
    // and clears it when the fetch ends.
    val pagingOlder = remember { mutableStateOf(false) }
    // Same guard for newer pages. loadNewerOnce sets it just around its fetch, and it also rejects
    // calls while it is set.
    val pagingNewer = remember { mutableStateOf(false) }
    // Bumped to ask for a jump to the newest message; handled once per value.
    val bottomRequest = remember { mutableStateOf(0) }
    // The last bottomRequest value the size effect acted on. While the two differ, a jump to the
    // newest message is still owed.
    var handledBottomRequest by remember { mutableStateOf(0) }
    // A last message with this id is not followed to once.
    val skipFollowId = remember { mutableStateOf<String?>(null) }
    // Seeded to the cache size so opening a chat with saved messages doesn't
    // take the "first load" branch (which re-anchors to the saved spot).
    var prevSize by remember { mutableStateOf(messages.value.size) }
    // The last message's id at the last commit. A change in it together with a
    // bigger list means a new message arrived.
    var prevLastId by remember { mutableStateOf(messages.value.lastOrNull()?.id) }
    // Contents of the text field. While editing, it holds the text of the message being edited.
    val input = remember { mutableStateOf("") }
    // Persisted across screens: loaded from the cache here and saved again whenever the toggle in
    // the top bar flips.
    val speakReplies = remember { mutableStateOf(chatCache.loadSpeakEnabled()) }
    // Live peer status, updated from socket events.
    val peerTyping = remember { mutableStateOf(false) }
    // Both peer-status values start from the conversation record. From then on they change only
    // through the socket collector, which is handed these holders.
    val peerOnline = remember { mutableStateOf(peer.online) }
    val peerLastSeen = remember { mutableStateOf(peer.last_seen) }
    // The message being replied to. chatScreenSendMessage reads its id for the next send and
    // clears it before the send coroutine runs.
    val replyTo = remember { mutableStateOf<Message?>(null) }
    // When non-null, Send applies the input as an edit to this message id instead of sending a new
    // message.
    val editingId = remember { mutableStateOf<String?>(null) }
    val menuFor = remember { mutableStateOf<String?>(null) }
    // Disables the attach button while an upload runs. uploadAndSend sets it and clears it when
    // done.
    val uploading = remember { mutableStateOf(false) }
    // Status line shown while uploading, e.g. "Подготовка файла…".
    val uploadingLabel = remember { mutableStateOf<String?>(null) }
    // Drives the mic icon and decides whether the record button starts or stops recording.
    val recording = remember { mutableStateOf(false) }
    // Non-null while the forward dialog is open, holding the message to forward.
    val forwardMsg = remember { mutableStateOf<Message?>(null) }
    // Filled by chatScreenOpenForward from the conversations request. If the request fails, it
    // keeps its previous value.
    val forwardTargets = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    // Built from initialPosition, so the first frame already shows the restored spot or the newest
    // message without a scroll call.
    val listState = rememberLazyListState(initialPosition.first, initialPosition.second)
    val recorderRef = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordFileRef = remember { mutableStateOf<File?>(null) }
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val playingUrl = remember { mutableStateOf<String?>(null) }
    // Becomes true only inside a successful engine init callback. speak drops text until then.
    val ttsReady = remember { mutableStateOf(false) }
    val ttsRef = remember { mutableStateOf<TextToSpeech?>(null) }

    // Text-to-speech engine for reading replies aloud: Russian voice when the
    // device has one, otherwise the device default language.
    DisposableEffect(Unit) {
        // lateinit lets the init listener refer to the engine while it is still being constructed.
        // The listener runs only after construction has returned and the assignment is done.
        lateinit var engine: TextToSpeech
        engine = TextToSpeech(context) { status ->
            if (status != TextToSpeech.SUCCESS) {
                // On failure, ttsReady stays false, so every later speak call returns early.
                Log.e("EldatixTTS", "TextToSpeech init failed, status=$status")
            } else {
                // setLanguage reports availability as a code. Only missing data or not supported
                // trigger the fallback; any other result keeps the Russian locale.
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
                // Set in both the Russian and the fallback case, so speech works whichever
                // language ended up selected.
                ttsReady.value = true
            }
        }
        // Stored right away, before init finishes. This is why speak checks ttsReady and not only
        // whether the engine is null.
        ttsRef.value = engine
        // Runs when the screen leaves composition. It stops any speech, frees the engine and
        // releases a player still held, so audio does not continue after leaving.
        onDispose {
            engine.stop()
            engine.shutdown()
            playerRef.value?.release()
            playerRef.value = null
        }
    }

    // Ids the socket marks as stuck, collected as state so that the pending marks in the list
    // re-render when the set changes.
    val stuckIds = socket.stuck.collectAsState()

    // Keyed on peer.id, so opening another conversation reruns it. It records this chat as last
    // active and starts the server refresh.
    LaunchedEffect(peer.id) {
        chatCache.saveLastActive(peer.id)
        loadMessages(scope, chatCache, peer, socket, token, messages, atStart, atEnd, myUserId, pagingNewer, skipFollowId)
    }

    // WS events for this screen.
    LaunchedEffect(Unit) {
        // Collected for the whole life of the screen. The collector is given the list, the paging
        // flags and the peer-status holders the top bar reads, so incoming events can change what
        // is shown.
        socket.incoming.collect(ChatScreenIncomingCollector(peer, scope, socket, myUserId, peerTyping, atEnd, pagingNewer, messages, token, skipFollowId, context, ttsRef, speakReplies, ttsReady, peerOnline, peerLastSeen))
    }

    // List grew or a bottom jump was asked for: handle an explicit bottom
    // request first, then a message marked to be skipped, then the first load
    // (restore the saved spot), and otherwise follow a new message when the
    // reader is near the end or it is your own. A new message also re-saves the
    // cache and patches the conversation preview.
    LaunchedEffect(messages.value.size, bottomRequest.value) {
        val last = messages.value.lastOrNull()
        // Checked first, so an explicit jump wins even when the same change would also match a
        // later branch.
        if (bottomRequest.value != handledBottomRequest) {
            handledBottomRequest = bottomRequest.value
            // scrollToItem jumps without animation, straight to the last index of the list as it
            // is now.
            if (last != null) listState.scrollToItem(messages.value.size - 1)
        } else if (last != null && last.id == skipFollowId.value) {
            skipFollowId.value = null
        } else if (last != null && prevSize == 0) {
            // Same lookup as resumeAnchorIdx, but against the freshly loaded list, because the
            // cache held nothing to match against on the first frame.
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
            // Worked: previous size 50 and last visible index 48 gives 48 >= 48, so the view
            // follows. At index 40 it stays put unless the new message is the reader's own.
            val nearEnd = prevSize == 0 || lastVisible >= prevSize - 2
            if (nearEnd || last.from_id == myUserId) {
                listState.animateScrollToItem(messages.value.size - 1)
            }
            chatCache.saveMessages(peer.id, messages.value)
            // Attachment-only messages have empty text and leave the conversation preview
            // untouched. Incoming messages pass unread 0 because the chat is open; own messages
            // pass null.
            if (last.text.isNotEmpty()) {
                chatCache.patchConversation(
                    peer.id,
                    last.text,
                    unread = if (last.from_id == myUserId) null else 0
                )
            }
        }
        // Recorded on every run, whichever branch ran, so the next run compares against this state
        // of the list.
        prevSize = messages.value.size
        prevLastId = last?.id
    }

    // rememberUpdatedState lets the long-lived scroll collector read the current list, not the one
    // captured when its effect started.
    val latestMessages = rememberUpdatedState(messages.value)

    // Scroll position changes: save the spot and page older/newer history.
    LaunchedEffect(listState) {
        // Every layout change is reported, both scrolling and list growth. The id of the anchor
        // last saved is carried between scroll emissions in the Ref.
        snapshotFlow(ChatScreenVisibleItems(listState))
            .collect(ChatScreenScrollCollector(chatCache, peer, Ref.ObjectRef<String?>(), latestMessages, scope, pagingOlder, atStart, messages, token, socket, pagingNewer, atEnd, skipFollowId))
    }

    // Voice input: the first recognition result goes into the input, without
    // sending.
    val speechLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            // Blank or missing results leave whatever is already typed untouched.
            if (!text.isNullOrBlank()) input.value = text
        }
    // GetContent gives a null uri when the user backs out of the picker; then nothing changes.
    val filePickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // The flags are set before the coroutine starts, so the spinner shows while the picked
            // file is still being prepared.
            uploading.value = true
            uploadingLabel.value = "Подготовка файла…"
            scope.launch {
                uploadPickedFile(context, uri, uploading, uploadingLabel, scope, token, myUserId, socket, peer, atEnd, chatCache, messages, atStart, bottomRequest)
            }
        }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Falls back to @username when the conversation has no display name.
                        Text(peer.display_name ?: "@${peer.username}")
                        // Typing outranks online, which outranks the last-seen text.
                        if (peerTyping.value) {
                            Text("печатает…", style = MaterialTheme.typography.labelSmall)
                        } else if (peerOnline.value) {
                            Text("в сети", style = MaterialTheme.typography.labelSmall)
                        } else {
                            Text(formatLastSeen(peerLastSeen.value), style = MaterialTheme.typography.labelSmall)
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
                        speakReplies.value = !speakReplies.value
                        chatCache.saveSpeakEnabled(speakReplies.value)
                        if (!speakReplies.value) ttsRef.value?.stop()
                    }) {
                        // Shows the current state of the toggle. Switching it off also stops
                        // speech in progress, and each flip is saved for the next open.
                        Icon(
                            if (speakReplies.value) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                            contentDescription = null
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // weight(1f) gives the list all the height left over after the banners and the input
            // row below.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                ChatScreenLazyContent(messages, myUserId, replyTo, menuFor, playingUrl, playerRef, context, stuckIds, clipboard, scope, forwardMsg, token, forwardTargets, editingId, input, socket)
            }
            // Shown exactly while a label is set. uploadAndSend clears it at the end of every
            // upload, successful or not.
            if (uploadingLabel.value != null) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    // The !! is needed because uploadingLabel.value is a state read, so Kotlin cannot
                    // smart-cast it after the null check.
                    Text(uploadingLabel.value!!, style = MaterialTheme.typography.labelMedium)
                }
            }
            // The edit banner takes precedence over the reply banner when both are set.
            if (replyTo.value != null || editingId.value != null) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        if (editingId.value != null) "Редактирование"
                        else "Ответ: " + replySourceText(messages.value, replyTo.value?.id),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Cancelling an edit also clears the input, which holds the text of the message
                    // being edited; a draft under a cancelled reply is kept.
                    IconButton(onClick = ChatScreenCancelReplyAction(replyTo, editingId, input)) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled while an upload runs, so a second file cannot be picked mid-upload.
                IconButton(onClick = ChatScreenAttachAction(filePickerLauncher), enabled = !uploading.value) {
                    Icon(Icons.Default.AttachFile, contentDescription = null)
                }
                OutlinedTextField(
                    value = input.value,
                    onValueChange = ChatScreenInputChange(socket, peer, input, editingId),
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение") }
                )
                IconButton(onClick = ChatScreenRecordAction(recording, recorderRef, recordFileRef, uploadingLabel, scope, uploading, context, token, myUserId, socket, peer, atEnd, chatCache, messages, atStart, bottomRequest)) {
                    ChatScreenMicIcon(recording)
                }
                IconButton(onClick = ChatScreenSpeechAction(this, speechLauncher)) {
                    Icon(Icons.Default.KeyboardVoice, contentDescription = null)
                }
                // Enabled only for non-blank input. chatScreenSendMessage trims again and returns
                // on empty text.
                IconButton(
                    onClick = ChatScreenSendAction(socket, scope, input, editingId, messages, replyTo, myUserId, peer, atEnd, token, chatCache, atStart, bottomRequest),
                    enabled = input.value.isNotBlank()
                ) {
                    Icon(Icons.Default.Send, contentDescription = null)
                }
            }
        }
    }

    // The dialog exists only while a message is chosen for forwarding. Dismissing it and pressing
    // Cancel both clear forwardMsg.
    if (forwardMsg.value != null) {
        AlertDialog(
            onDismissRequest = ClearForwardMessageAction(forwardMsg),
            confirmButton = {
                TextButton(onClick = ClearForwardMessageAction(forwardMsg)) { Text("Отмена") }
            },
            title = { Text("Переслать") },
            text = {
                Column {
                    // Lists whatever forwardTargets holds, which is empty on first open until the
                    // conversations request returns.
                    forwardTargets.value.forEach { c ->
                        Text(
                            c.display_name ?: "@${c.username}",
                            modifier = Modifier
                                .fillMaxWidth()
                                // The message is read again at click time. Each tap forwards to
                                // one target and then closes the dialog.
                                .clickable(onClick = SendForwardMessageAction(socket, c, forwardMsg))
                                .padding(vertical = 10.dp)
                        )
                    }
                }
            }
        )
    }
}

/**
 * Thin accessors over the state holders. The helpers below go through them for the shared list,
 * flags and guards, and each one is a plain read or write with no other effect.
 */
private fun getMessages(s: State<List<Message>>) = s.value

private fun setMessages(s: MutableState<List<Message>>, v: List<Message>) { s.value = v }

internal fun getAtEnd(s: State<Boolean>) = s.value

private fun setAtEnd(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getAtStart(s: State<Boolean>) = s.value

private fun setAtStart(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getPagingOlder(s: State<Boolean>) = s.value

private fun setPagingOlder(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun getPagingNewer(s: State<Boolean>) = s.value

private fun setPagingNewer(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getBottomRequest(s: State<Int>) = s.value

private fun setBottomRequest(s: MutableState<Int>, v: Int) { s.value = v }

private fun getHandledBottomRequest(s: State<Int>) = s.value

private fun setHandledBottomRequest(s: MutableState<Int>, v: Int) { s.value = v }

private fun getSkipFollowId(s: State<String?>) = s.value

private fun setSkipFollowId(s: MutableState<String?>, v: String?) { s.value = v }

private fun getPrevSize(s: State<Int>) = s.value

private fun setPrevSize(s: MutableState<Int>, v: Int) { s.value = v }

private fun getPrevLastId(s: State<String?>) = s.value

private fun setPrevLastId(s: MutableState<String?>, v: String?) { s.value = v }

private fun getInput(s: State<String>) = s.value

private fun setInput(s: MutableState<String>, v: String) { s.value = v }

private fun getSpeakReplies(s: State<Boolean>) = s.value

private fun setSpeakReplies(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getPeerTyping(s: State<Boolean>) = s.value

private fun setPeerTyping(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getPeerOnline(s: State<Boolean>) = s.value

private fun setPeerOnline(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getPeerLastSeen(s: State<String?>) = s.value

private fun setPeerLastSeen(s: MutableState<String?>, v: String?) { s.value = v }

private fun getReplyTo(s: State<Message?>) = s.value

private fun setReplyTo(s: MutableState<Message?>, v: Message?) { s.value = v }

private fun getEditingId(s: State<String?>) = s.value

private fun setEditingId(s: MutableState<String?>, v: String?) { s.value = v }

private fun getMenuFor(s: State<String?>) = s.value

private fun setMenuFor(s: MutableState<String?>, v: String?) { s.value = v }

private fun getUploading(s: State<Boolean>) = s.value

private fun setUploading(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getUploadingLabel(s: State<String?>) = s.value

private fun setUploadingLabel(s: MutableState<String?>, v: String?) { s.value = v }

private fun getRecording(s: State<Boolean>) = s.value

private fun setRecording(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun getForwardMsg(s: State<Message?>) = s.value

internal fun setForwardMsg(s: MutableState<Message?>, v: Message?) { s.value = v }

private fun getForwardTargets(s: State<List<Conversation>>) = s.value

private fun setForwardTargets(s: MutableState<List<Conversation>>, v: List<Conversation>) { s.value = v }

private fun getPlayingUrl(s: State<String?>) = s.value

private fun setPlayingUrl(s: MutableState<String?>, v: String?) { s.value = v }

private fun getTtsReady(s: State<Boolean>) = s.value

private fun setTtsReady(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Reads text aloud only when the reply toggle is on, unless diagnostic or force overrides it.
 * QUEUE_FLUSH discards anything still queued, so a new reply cuts off the previous one. The
 * utterance id comes from the current milliseconds. Diagnostic mode also shows a toast for each
 * outcome: not ready, null engine, or the speak result code.
 */
internal fun speak(context: Context,
          ttsRef: MutableState<TextToSpeech?>,
          speakReplies: MutableState<Boolean>,
          ttsReady: MutableState<Boolean>,
          text: String,
          diagnostic: Boolean = false,
          force: Boolean = false) {
    // force and diagnostic bypass only the user toggle; the readiness checks below still apply to
    // them.
    if (!getSpeakReplies(speakReplies) && !diagnostic && !force) return
    if (!getTtsReady(ttsReady)) {
        Log.w("EldatixTTS", "speak() called before TTS engine was ready, dropping: $text")
        if (diagnostic) Toast.makeText(context, "TTS-движок ещё не инициализирован", Toast.LENGTH_LONG).show()
        return
    }
    val engine = ttsRef.value
    if (engine == null) {
        if (diagnostic) Toast.makeText(context, "TTS-движок = null", Toast.LENGTH_LONG).show()
        return
    }
    val result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "eldatix_${System.currentTimeMillis()}")
    Log.i("EldatixTTS", "speak() called, result=$result, isSpeaking=${engine.isSpeaking}")
    if (diagnostic) {
        Toast.makeText(
            context,
            if (result == TextToSpeech.SUCCESS) "TTS отправлен движку (result=OK)" else "Ошибка TTS: код $result",
            Toast.LENGTH_LONG
        ).show()
    }
}

private fun getStuckIds(s: State<Set<String>>) = s.value

/** Fetch one page for a conversation; before/after are paging cursors. Null on failure. */
private suspend fun fetchPage(token: String, conversation: Conversation, before: String? = null, after: String? = null): List<Message>? = runCatching {
    // runCatching turns a thrown network error into null, and a response whose body() is null also
    // ends as null. An empty page comes back as a non-null empty list, which callers treat
    // differently from failure.
    NetworkModule.api.messages(
        "Bearer $token",
        conversation.id,
        before,
        after,
        FETCH_LIMIT
    )
}.getOrNull()?.body()?.messages

/** Map unsent outgoing [OutItem] items into Message entries for display/grouping. */
private fun queuedMessages(socket: EldatixSocket, peer: Conversation, myUserId: String): List<Message> =
    socket.queuedFor(peer.username).map {
        // Each queued item becomes a pending message whose id is its client id. created_at is
        // stamped with the current time on every call, so queued items get a fresh time each time
        // the list is rebuilt.
        Message(
            id = it.clientId,
            from_id = myUserId,
            text = it.text,
            created_at = nowIso(),
            pending = true,
            reply_to_id = it.replyToId,
            attachment_url = it.attachmentUrl,
            attachment_type = it.attachmentType,
            attachment_name = it.attachmentName
        )
    }

/**
 * Same value as FETCH_LIMIT. jumpToLatest and loadOlder compare against this one, while
 * loadNewerOnce and loadMessages use FETCH_LIMIT, so the two must change together.
 */
private const val PAGE_SIZE = 30

/** Переходит в конец диалога: подгружает свежую страницу, показывает ожидающие сообщения, прокручивает вниз. */
private suspend fun jumpToLatest(
    socket: EldatixSocket,
    peer: Conversation,
    token: String,
    chatCache: ChatCache,
    myUserId: String,
    messages: MutableState<List<Message>>,
    atStart: MutableState<Boolean>,
    atEnd: MutableState<Boolean>,
    bottomRequest: MutableState<Int>,
) {
    // Replaces the whole list, dropping any mid-history slice, with the newest page plus the
    // queued outgoing items. If the fetch fails, nothing changes but the read receipt still goes
    // out. Bumping bottomRequest makes the size effect scroll to the end even when the size did
    // not change.
    fetchPage(token, peer)?.let { page ->
        setMessages(messages, page + queuedMessages(socket, peer, myUserId))
        // A short page means no older history: 12 messages is fewer than 30, so atStart is set.
        setAtStart(atStart, page.size < PAGE_SIZE)
        setAtEnd(atEnd, true)
        setBottomRequest(bottomRequest, getBottomRequest(bottomRequest) + 1)
        // Only the server page is cached; pending items are left out.
        chatCache.saveMessages(peer.id, page)
    }
    socket.sendRead(peer.id)
}

/** Подгрузка более старых сообщений. */
internal fun loadOlder(
    scope: CoroutineScope,
    pagingOlder: MutableState<Boolean>,
    atStart: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    token: String,
    peer: Conversation,
) {
    // Returns while a fetch is running or once the history is exhausted.
    if (getPagingOlder(pagingOlder) || getAtStart(atStart)) {
        return
    }
    // The cursor is the first message that is not pending. With no such message, there is nothing
    // to page from and it returns.
    val oldest = getMessages(messages).firstOrNull { !it.pending }?.id ?: return
    // Set before launching, so scroll events that arrive before the fetch ends do not start a
    // second one.
    setPagingOlder(pagingOlder, true)
    scope.launch {
        fetchPage(token, peer, oldest)?.let { page ->
            val existing = getMessages(messages).map { it.id }.toSet()
            // Drops ids already present, so a page that overlaps the list does not duplicate rows.
            val older = page.filter { it.id !in existing }
            if (older.isNotEmpty()) {
                setMessages(messages, older + getMessages(messages))
            }
            // A short page marks the start. A failed fetch leaves atStart alone, so a later scroll
            // retries.
            if (page.size < PAGE_SIZE) {
                setAtStart(atStart, true)
            }
        }
        // Cleared on success and on failure alike.
        setPagingOlder(pagingOlder, false)
    }
}

private fun latestMessagesOf(latestMessages: State<List<Message>>): List<Message> = latestMessages.value

/** Загружает файл на сервер и отправляет его сообщением в диалог. */
internal fun uploadAndSend(
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    uploadingLabel: MutableState<String?>,
    context: Context,
    token: String,
    myUserId: String,
    socket: EldatixSocket,
    peer: Conversation,
    atEnd: MutableState<Boolean>,
    chatCache: ChatCache,
    messages: MutableState<List<Message>>,
    atStart: MutableState<Boolean>,
    bottomRequest: MutableState<Int>,
    part: MultipartBody.Part,
) {
    setUploading(uploading, true)
    // Keeps a label that is already set, such as the voice or file-preparation text, and fills in
    // the generic one only when none is set.
    if (getUploadingLabel(uploadingLabel) == null) {
        setUploadingLabel(uploadingLabel, "Отправка файла…")
    }
    scope.launch {
        // The upload runs on the IO dispatcher; the list and socket work after it continues on the
        // scope's own dispatcher.
        val result = withContext(Dispatchers.IO) {
            uploadAttachmentResult(token, part)
        }
        // null both when the call threw and when the response has no body.
        val up = result.getOrNull()?.body()
        if (up != null) {
            // Новое сообщение добавляется в конец, поэтому сначала переходим к последним сообщениям.
            if (!getAtEnd(atEnd)) {
                jumpToLatest(socket, peer, token, chatCache, myUserId, messages, atStart, atEnd, bottomRequest)
            }
            // The same id names the optimistic bubble and is sent to the socket as the client id.
            val tempId = UUID.randomUUID().toString()
            setMessages(
                messages,
                getMessages(messages) + Message(
                    id = tempId,
                    from_id = myUserId,
                    text = "",
                    created_at = nowIso(),
                    pending = true,
                    attachment_url = up.attachment_url,
                    attachment_type = up.attachment_type,
                    attachment_name = up.attachment_name,
                ),
            )
            socket.sendMessage(
                peer.username,
                "",
                null,
                up.attachment_url,
                up.attachment_type,
                up.attachment_name,
                tempId,
            )
        }
        // isSuccessful != true covers both a thrown call, where the result is null, and an error
        // status.
        if (result.getOrNull()?.isSuccessful != true) {
            Toast.makeText(context, "Не удалось отправить файл", Toast.LENGTH_SHORT).show()
        }
        // Both flags are cleared on every path, so the spinner and the disabled attach button
        // never stick.
        setUploading(uploading, false)
        setUploadingLabel(uploadingLabel, null)
    }
}

internal fun chatScreenStartRecording(
    context: Context,
    recordFileRef: MutableState<File?>,
    recorderRef: MutableState<MediaRecorder?>,
    recording: MutableState<Boolean>,
) {
    // Each recording gets a new file in the app cache directory, named by the current
    // milliseconds.
    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
    recordFileRef.value = file
    val recorder = MediaRecorder()
    // MediaRecorder needs this order: audio source, output format, encoder, output file, and only
    // then prepare and start.
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    recorder.setOutputFile(file.absolutePath)
    // If prepare or start throws, recorderRef and recording stay unset, so the UI stays in the
    // not-recording state.
    runCatching {
        recorder.prepare()
        recorder.start()
        recorderRef.value = recorder
        recording.value = true
    }
}

internal fun chatScreenStopRecordingAndSend(
    recorderRef: MutableState<MediaRecorder?>,
    recordFileRef: MutableState<File?>,
    recording: MutableState<Boolean>,
    uploadingLabel: MutableState<String?>,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    context: Context,
    token: String,
    myUserId: String,
    socket: EldatixSocket,
    peer: Conversation,
    atEnd: MutableState<Boolean>,
    chatCache: ChatCache,
    messages: MutableState<List<Message>>,
    atStart: MutableState<Boolean>,
    bottomRequest: MutableState<Int>,
) {
    // stop can throw, and the exception is swallowed here so the state below is still reset.
    runCatching {
        recorderRef.value?.stop()
        recorderRef.value?.release()
    }
    recorderRef.value = null
    recording.value = false
    // Returns if no recording file was ever set up.
    val file = recordFileRef.value ?: return
    // Sent as form field file with type audio/mp4, matching the MPEG-4/AAC container the recorder
    // writes.
    val body = file.asRequestBody("audio/mp4".toMediaTypeOrNull())
    val part = MultipartBody.Part.createFormData("file", file.name, body)
    // Set before uploadAndSend, which keeps a label that is already present instead of using its
    // generic one.
    uploadingLabel.value = "Отправка голосового…"
    uploadAndSend(
        scope, uploading, uploadingLabel, context, token, myUserId,
        socket, peer, atEnd, chatCache, messages, atStart, bottomRequest,
        part,
    )
}

/** Sends the input as a new message, or applies it as an edit when a message is being edited. */
internal fun chatScreenSendMessage(
    socket: EldatixSocket, scope: CoroutineScope,
    input: MutableState<String>, editingId: MutableState<String?>,
    messages: MutableState<List<Message>>, replyTo: MutableState<Message?>,
    myUserId: String, peer: Conversation, atEnd: MutableState<Boolean>,
    token: String, chatCache: ChatCache, atStart: MutableState<Boolean>,
    bottomRequest: MutableState<Int>,
) {
    val text = input.value.trim()
    // Whitespace-only input is ignored, and the text field is left as it was.
    if (text.isEmpty()) return
    val edit = editingId.value
    // Edit path: the change is sent and applied locally at once. The reply target is left
    // untouched.
    if (edit != null) {
        socket.sendEdit(edit, text)
        messages.value = messages.value.map {
            if (it.id == editingId.value) it.copy(text = text, edited_at = "now") else it
        }
        editingId.value = null
        input.value = ""
    } else {
        // Input and reply target are cleared synchronously, before the coroutine starts, so text
        // typed meanwhile and a new reply choice are not affected.
        input.value = ""
        val clientId = UUID.randomUUID().toString()
        val replyId = replyTo.value?.id
        replyTo.value = null
        scope.launch {
            // Off-screen: jump to latest before appending the optimistic bubble.
            if (!atEnd.value) {
                jumpToLatest(
                    socket, peer, token, chatCache, myUserId,
                    messages, atStart, atEnd, bottomRequest,
                )
            }
            val now = nowIso()
            // Appended only after any jump, as a pending bubble that holds the reply id.
            messages.value = messages.value + Message(
                id = clientId, from_id = myUserId,
                text = text, created_at = now, reply_to_id = replyId,
                pending = true,
            )
            socket.sendMessage(peer.username, text, replyToId = replyId, clientId = clientId)
        }
    }
}

/** Text of the message [id] for a reply quote; "Сообщение" when it is not loaded. */
internal fun replySourceText(
    messages: List<Message>,
    id: String?,
): String =
    messages.firstOrNull { it.id == id }?.text ?: "Сообщение"

internal fun chatScreenOpenForward(
    scope: CoroutineScope,
    forwardMsg: MutableState<Message?>,
    token: String,
    forwardTargets: MutableState<List<Conversation>>,
    m: Message,
) {
    // The dialog opens immediately. Targets load in the background, and if the request fails the
    // list keeps its previous value.
    forwardMsg.value = m
    scope.launch {
        val resp = runCatching {
            NetworkModule.api.conversations("Bearer $token")
        }.getOrNull()?.body()
        resp?.let { forwardTargets.value = it.conversations }
    }
}

/** Plays a short tone for the given audio hint. */
internal fun playAudioHint(hint: String?) {
    // Unknown or null hints return before any tone generator is created.
    val tone = when (hint) {
        "click" -> ToneGenerator.TONE_PROP_BEEP
        "task_done" -> ToneGenerator.TONE_PROP_ACK
        else -> return
    }
    // Failures to create or start the generator are swallowed, so a hint never throws.
    runCatching {
        // Notification stream at volume 80 on the 0–100 scale; the tone lasts 250 ms.
        val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        tg.startTone(tone, 250)
        // Release the generator once the tone has played.
        Handler(Looper.getMainLooper()).postDelayed(
            { tg.release() }, 700,
        )
    }
}

/**
 * A stuck message shows a retry notice in the error colour; otherwise it shows a small hourglass.
 */
@Composable
internal fun PendingMark(stuck: Boolean) {
    Text(
        text = if (stuck) "не доставлено · повторяю…" else "⏳",
        color = if (stuck) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Page size sent with every request; a page shorter than this means the end of the history was
 * reached.
 */
const val FETCH_LIMIT = 30

/** Fetch one page of newer messages once; mark the end and send a read receipt when it's the last.
 *  True if a page arrived. */
suspend fun loadNewerOnce(
    socket: EldatixSocket,
    conversation: Conversation,
    pagingNewer: MutableState<Boolean>,
    atEnd: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    token: String,
    skipFollowId: MutableState<String?>,
): Boolean {
    if (getPagingNewer(pagingNewer)) return false
    if (getAtEnd(atEnd)) return false
    // Pages from the newest message that is not pending; without one, there is no cursor and it
    // returns false.
    val newest = getMessages(messages).lastOrNull { !it.pending }?.id ?: return false
    setPagingNewer(pagingNewer, true)
    val page = fetchPage(token, conversation, null, newest)
    // The guard is cleared right after the fetch, whatever the result.
    setPagingNewer(pagingNewer, false)
    // false on failure, which also ends the read-down loop in loadMessages.
    if (page == null) return false
    val have = getMessages(messages).map { it.id }.toSet()
    val fresh = page.filter { !have.contains(it.id) }
    if (fresh.isNotEmpty()) {
        // Set before appending, so the size effect sees the id on this growth and does not scroll.
        setSkipFollowId(skipFollowId, fresh.last().id)
        setMessages(messages, getMessages(messages) + fresh)
    }
    // A full page of 30 keeps atEnd false for another round; a page of 17 marks the end and sends
    // the read receipt.
    if (page.size < FETCH_LIMIT) {
        setAtEnd(atEnd, true)
        socket.sendRead(conversation.id)
    }
    // Returns true even when every row was a duplicate, so the loop keeps going until a short page
    // arrives.
    return true
}

/** Launch loading of one page of newer messages. */
fun loadNewer(
    scope: CoroutineScope,
    socket: EldatixSocket,
    peer: Conversation,
    pagingNewer: MutableState<Boolean>,
    atEnd: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    token: String,
    skipFollowId: MutableState<String?>,
) {
    // Fire-and-forget wrapper; the Boolean result is discarded.
    scope.launch {
        loadNewerOnce(socket, peer, pagingNewer, atEnd, messages, token, skipFollowId)
    }
}

/** Load the newest page, then read down to present-day. */
private fun loadMessages(
    scope: CoroutineScope, chatCache: ChatCache, peer: Conversation,
    socket: EldatixSocket, token: String,
    messages: MutableState<List<Message>>, atStart: MutableState<Boolean>, atEnd: MutableState<Boolean>,
    myUserId: String,
    pagingNewer: MutableState<Boolean>, skipFollowId: MutableState<String?>,
) {
    scope.launch {
        // On failure, the cached list stays as it is.
        val page = fetchPage(token, peer) ?: return@launch
        val pageIds = page.map { it.id }.toSet()
        // Messages already loaded, excluding unsent ones.
        val known = getMessages(messages).filter { !it.pending }
        // Example: the cache holds messages up to Z, and the page contains Y, Z and newer ones, so
        // it joins. An empty cache or an empty page also counts as joining.
        val joins = known.isEmpty() || page.isEmpty() || known.any { pageIds.contains(it.id) }
        if (joins) {
            // Keep previously-loaded older messages only when the new page joins onto them.
            val firstAt = page.firstOrNull()?.created_at ?: ""
            // Timestamps are compared as strings. Cached messages that are not in the page and
            // sort before its first message are kept in front of it.
            val older = known.filter { !pageIds.contains(it.id) && (it.created_at ?: "") < firstAt }
            // atStart is set only when no older cached messages remain and the page is short.
            if (older.isEmpty() && page.size < FETCH_LIMIT) setAtStart(atStart, true)
            setAtEnd(atEnd, true)   // the newest page IS the head — live from here
            // Queued outgoing items go after the page, but they are left out of the cache below.
            setMessages(messages, older + page + queuedMessages(socket, peer, myUserId))
            chatCache.saveMessages(peer.id, older + page)
            chatCache.patchConversation(peer.id, null, null, 0)
            socket.sendRead(peer.id)
            return@launch
        }
        // Returning after a gap: read down page by page, at most ten rounds.
        setAtEnd(atEnd, false)
        var rounds = 0
        // Stops at the end, on failure, or after 10 rounds. A gap of 100 messages takes 4 rounds
        // (30, 30, 30, 10), and the short fourth page sets atEnd.
        while (!getAtEnd(atEnd) && rounds < MAX_FILL_PAGES) {
            if (!loadNewerOnce(socket, peer, pagingNewer, atEnd, messages, token, skipFollowId)) break
            rounds++
        }
    }
}

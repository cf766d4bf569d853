/*
 * Turns incoming socket events for one open conversation into updates of shared Compose state: the
 * message list, typing, presence and read flags. Each event is handled on its own by `emit`. Most
 * branches rebuild `messages` as a new list rather than mutating it. `atEnd` decides whether a
 * peer message or echo is appended directly or left to `pollNewerMessages`. `typingReset` is the
 * only state kept between events.
 */
package com.eldatix.app.ui

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableState

import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import com.eldatix.app.data.WsIncoming

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

class ChatScreenIncomingCollector(
    private val peer: Conversation,
    private val scope: CoroutineScope,
    private val socket: EldatixSocket,
    private val myUserId: String,
    private val peerTyping: MutableState<Boolean>,
    private val atEnd: MutableState<Boolean>,
    private val pagingNewer: MutableState<Boolean>,
    private val messages: MutableState<List<Message>>,
    private val token: String,
    private val skipFollowId: MutableState<String?>,
    private val context: Context,
    private val ttsRef: MutableState<TextToSpeech?>,
    private val speakReplies: MutableState<Boolean>,
    private val ttsReady: MutableState<Boolean>,
    private val peerOnline: MutableState<Boolean>,
    private val peerLastSeen: MutableState<String?>,
) : FlowCollector<WsIncoming> {
    /** Clears "typing…" three seconds after the peer's last typing event. */
    private var typingReset: Job? = null

    /**
     * Dispatches on `msg.type`; unknown types fall through with no effect, and any exception
     * thrown while handling an event ends that event silently.
     */
    override suspend fun emit(msg: WsIncoming) {
        try {
            when (msg.type) {
                "message" -> {
                    // An event with neither `from_id` nor `from` is dropped.
                    val fromId = msg.from_id ?: msg.from ?: return
                    // Accepted when either the id matches or `from` equals the peer's username,
                    // e.g. `from_id` null and `from` "alice" with username "alice" passes.
                    if (fromId != peer.id && msg.from != peer.username) return
                    peerTyping.value = false
                    if (!atEnd.value) {
                        // Peer message arrived but we're not following the end
                        // (user scrolled up): don't append, fetch newer messages
                        // instead and still speak the reply.
                        scope.launch { pollNewerMessages(atEnd, pagingNewer, socket, peer, messages, token, skipFollowId) }
                        // Speaking happens on both paths, so a reply is heard even when it is not
                        // appended.
                        speak(context, ttsRef, speakReplies, ttsReady, msg.text ?: "", force = msg.tts == true)
                        return
                    }
                    // The row is marked read with the literal marker "now", since the user is
                    // viewing the end; a missing id falls back to the current epoch milliseconds.
                    messages.value = messages.value + Message(
                        id = msg.id ?: System.currentTimeMillis().toString(),
                        from_id = fromId,
                        text = msg.text ?: "",
                        tts = msg.tts, created_at = nowIso(),
                        read_at = "now",
                        reply_to_id = msg.reply_to_id,
                        attachment_url = msg.attachment_url,
                        attachment_type = msg.attachment_type,
                        attachment_name = msg.attachment_name,
                    )
                    // Tells the server the peer's messages were read, matching the local `read_at`
                    // set above.
                    socket.sendRead(peer.id)
                    playAudioHint(msg.audio_hint)
                    speak(context, ttsRef, speakReplies, ttsReady, msg.text ?: "", force = msg.tts == true)
                }
                "message_echo" -> {
                    // Our own send echoed back is appended only for this peer and only while
                    // following the end.
                    if (msg.to_id == peer.id && atEnd.value) {
                        messages.value = messages.value + Message(
                            id = msg.id ?: System.currentTimeMillis().toString(),
                            from_id = myUserId,
                            text = msg.text ?: "",
                            created_at = nowIso(),
                            delivered = true,
                            reply_to_id = msg.reply_to_id,
                            attachment_url = msg.attachment_url,
                            attachment_type = msg.attachment_type,
                            attachment_name = msg.attachment_name,
                        )
                    }
                }
                // The peer's read receipt: mark our own messages as read.
                "read" -> if (msg.by == peer.id) messages.value = messages.value.map {
                    // The elvis keeps an existing `read_at`, so earlier receipts are not
                    // overwritten.
                    if (it.from_id == myUserId) it.copy(read_at = it.read_at ?: "now", delivered = true) else it
                }
                // The send lands in `messages` optimistically as a pending entry.
                // `message_sent` patches that entry in place with the real server
                // id, sets `delivered` and clears the pending flag.
                "message_sent" -> {
                    // With a client id the matching row is patched; without one the newest pending
                    // row is, e.g. two pending rows and no id patches the later one.
                    val idx = when (val cid = msg.client_id) {
                        null -> messages.value.indexOfLast { it.pending }
                        else -> messages.value.indexOfFirst { it.id == cid }
                    }
                    if (idx >= 0) {
                        val updated = messages.value.toMutableList()
                        // A missing server id keeps the current id, and a missing `delivered`
                        // counts as false.
                        updated[idx] = updated[idx].copy(
                            id = msg.message_id ?: updated[idx].id,
                            delivered = msg.delivered ?: false,
                            pending = false)
                        messages.value = updated
                    }
                }
                "typing" -> {
                    // Show "typing…" for three seconds when it comes from the peer.
                    val fromId = msg.from_id ?: msg.from
                    if (fromId == peer.id || msg.from == peer.username) {
                        peerTyping.value = true
                        // The timer runs beside the collection, so later events are handled at
                        // once; a new typing event restarts it.
                        typingReset?.cancel()
                        // Cancelling first leaves one timer: typing at 0 s and again at 2 s clears
                        // the indicator at 5 s.
                        typingReset = scope.launch {
                            delay(3000)
                            try { peerTyping.value = false } catch (e: Exception) {}
                        }
                    }
                }
                "delete" -> messages.value = messages.value.map {
                    // The row keeps its place in the list with its text blanked.
                    if (it.id == msg.message_id) it.copy(text = "", deleted = true) else it
                }
                "edit" -> {
                    messages.value = messages.value.map {
                        // A null text keeps the old text but still stamps `edited_at`.
                        if (it.id == msg.message_id) it.copy(text = msg.text ?: it.text, edited_at = "now") else it
                    }
                }
                // Our own read receipt for this conversation: mark the peer's
                // messages as read.
                "read_self" -> {
                    if (msg.peer == peer.id) messages.value = messages.value.map {
                        if (it.from_id == peer.id) it.copy(read_at = it.read_at ?: "now") else it
                    }
                }
                // Presence: the peer went online / offline. Only track our own peer.
                "presence" -> {
                    if (msg.account_id == peer.id) {
                        // A null `online` counts as offline.
                        peerOnline.value = msg.online == true
                        // A missing `last_seen` leaves the previous value.
                        if (msg.last_seen != null) peerLastSeen.value = msg.last_seen
                    }
                }
            }
        } catch (e: Exception) {}
    }
}

package com.eldatix.app.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import com.eldatix.app.data.NetworkModule

private fun getMessages(s: State<List<Message>>) = s.value

private fun setMessages(s: MutableState<List<Message>>, v: List<Message>) { s.value = v }

private fun getAtEnd(s: State<Boolean>) = s.value

private fun setAtEnd(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getAtStart(s: State<Boolean>) = s.value

private fun setAtStart(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getPagingOlder(s: State<Boolean>) = s.value

private fun setPagingOlder(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getPagingNewer(s: State<Boolean>) = s.value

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

private fun getUploadingLabel(s: State<String>) = s.value

private fun setUploadingLabel(s: MutableState<String>, v: String) { s.value = v }

private fun getRecording(s: State<Boolean>) = s.value

private fun setRecording(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getForwardMsg(s: State<Message?>) = s.value

private fun setForwardMsg(s: MutableState<Message?>, v: Message?) { s.value = v }

private fun getForwardTargets(s: State<List<Conversation>>) = s.value

private fun setForwardTargets(s: MutableState<List<Conversation>>, v: List<Conversation>) { s.value = v }

private fun getPlayingUrl(s: State<String?>) = s.value

private fun setPlayingUrl(s: MutableState<String?>, v: String?) { s.value = v }

private fun getTtsReady(s: State<Boolean>) = s.value

private fun setTtsReady(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Speaks text through the shared TextToSpeech engine. The call is skipped unless replies are
 * enabled, or diagnostic or force is set; diagnostic additionally reports each outcome with a
 * Toast.
 */
private fun speak(context: Context,
          ttsRef: MutableState<TextToSpeech?>,
          speakReplies: MutableState<Boolean>,
          ttsReady: MutableState<Boolean>,
          text: String,
          diagnostic: Boolean = false,
          force: Boolean = false) {
    if (!getSpeakReplies(speakReplies) && !diagnostic && !force) return
    // The engine is only usable after its init callback has flipped ttsReady; text arriving before
    // that is logged and dropped, never queued for later.
    if (!getTtsReady(ttsReady)) {
        android.util.Log.w("EldatixTTS", "speak() called before TTS engine was ready, dropping: $text")
        if (diagnostic) android.widget.Toast.makeText(context, "TTS-движок ещё не инициализирован", android.widget.Toast.LENGTH_LONG).show()
        return
    }
    val engine = ttsRef.value
    // ttsReady can be true while the reference is null, so both are checked before use.
    if (engine == null) {
        if (diagnostic) android.widget.Toast.makeText(context, "TTS-движок = null", android.widget.Toast.LENGTH_LONG).show()
        return
    }
    // QUEUE_FLUSH discards anything still being spoken, so a newer reply cuts off the older one.
    // The utterance id is built from the current millisecond, so two calls within the same
    // millisecond share an id.
    val result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "eldatix_${System.currentTimeMillis()}")
    android.util.Log.i("EldatixTTS", "speak() called, result=$result, isSpeaking=${engine.isSpeaking}")
    // Only diagnostic calls surface the result to the user; normal calls record it in the log
    // alone.
    if (diagnostic) {
        android.widget.Toast.makeText(
            context,
            if (result == TextToSpeech.SUCCESS) "TTS отправлен движку (result=OK)" else "Ошибка TTS: код $result",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}

private fun getStuckIds(s: State<Set<String>>) = s.value

/** Fetch one page for a conversation; before/after are paging cursors. Null on failure. */
private suspend fun fetchPage(token: String, conversation: Conversation, before: String? = null, after: String? = null): List<Message>? = runCatching {
    NetworkModule.api.messages(
        "Bearer $token",
        conversation.id,
        before,
        after,
        30
    )
}.getOrNull()?.body()?.messages

/** Map unsent outgoing [OutItem] items into Message entries for display/grouping. */
private fun queuedMessages(socket: EldatixSocket, peer: Conversation, myUserId: String): List<Message> =
    socket.queuedFor(peer.username).map {
        // The queued item's clientId stands in as the message id until the server assigns one, so
        // lookups by id match it only while it stays queued.
        Message(
            id = it.clientId,
            senderId = myUserId,
            text = it.text,
            createdAt = nowIso(),
            queued = true,
            replyToId = it.replyToId,
            attachmentUrl = it.attachmentUrl,
            attachmentType = it.attachmentType,
            attachmentName = it.attachmentName
        )
    }

package com.eldatix.app.ui

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import com.eldatix.app.data.NetworkModule
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

private fun chatScreenStartRecording(
    context: Context,
    recordFileRef: androidx.compose.runtime.MutableState<File?>,
    recorderRef: androidx.compose.runtime.MutableState<MediaRecorder?>,
    recording: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The millisecond timestamp keeps each recording in its own cache file, so a new recording
    // does not overwrite one still being uploaded.
    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
    recordFileRef.value = file
    val recorder = MediaRecorder()
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    recorder.setOutputFile(file.absolutePath)
    // If prepare or start throws, neither recorderRef nor recording is set, so the UI stays idle
    // and stop will find no recorder to stop.
    runCatching {
        recorder.prepare()
        recorder.start()
        recorderRef.value = recorder
        recording.value = true
    }
}

private fun chatScreenStopRecordingAndSend(
    recorderRef: androidx.compose.runtime.MutableState<MediaRecorder?>,
    recordFileRef: androidx.compose.runtime.MutableState<File?>,
    recording: androidx.compose.runtime.MutableState<Boolean>,
    uploadingLabel: androidx.compose.runtime.MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    uploading: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    token: String,
    myUserId: String,
    socket: EldatixSocket,
    peer: Conversation,
    atEnd: androidx.compose.runtime.MutableState<Boolean>,
    chatCache: ChatCache,
    messages: androidx.compose.runtime.MutableState<List<Message>>,
    atStart: androidx.compose.runtime.MutableState<Boolean>,
    bottomRequest: androidx.compose.runtime.MutableState<Int>,
) {
    // stop throws when the recorder captured no data, for example after a very short press;
    // release still runs only if stop succeeded, and the state is reset either way below.
    runCatching {
        recorderRef.value?.stop()
        recorderRef.value?.release()
    }
    recorderRef.value = null
    recording.value = false
    // A recording whose start failed still left its file reference, so a send can follow even when
    // no audio was captured.
    val file = recordFileRef.value ?: return
    val body = file.asRequestBody("audio/mp4".toMediaTypeOrNull())
    val part = MultipartBody.Part.createFormData("file", file.name, body)
    uploadingLabel.value = "Отправка голосового…"
    chatScreenUploadAndSend(
        scope, uploading, uploadingLabel, context, token, myUserId,
        socket, peer, atEnd, chatCache, messages, atStart, bottomRequest,
        part,
    )
}

/** Sends the input as a new message, or applies it as an edit when a message is being edited. */
private fun chatScreenSendMessage(
    socket: EldatixSocket, scope: kotlinx.coroutines.CoroutineScope,
    input: androidx.compose.runtime.MutableState<String>, editingId: androidx.compose.runtime.MutableState<String?>,
    messages: androidx.compose.runtime.MutableState<List<Message>>, replyTo: androidx.compose.runtime.MutableState<Message?>,
    myUserId: String, peer: Conversation, atEnd: androidx.compose.runtime.MutableState<Boolean>,
    token: String, chatCache: ChatCache, atStart: androidx.compose.runtime.MutableState<Boolean>,
    bottomRequest: androidx.compose.runtime.MutableState<Int>,
) {
    val text = input.value.trim()
    if (text.isEmpty()) return
    val edit = editingId.value
    if (edit != null) {
        socket.sendEdit(edit, text)
        messages.value = messages.value.map {
            // Compares against editingId.value, which still holds the edit id here because it is
            // cleared only after the map; "now" marks the message as edited until the server copy
            // replaces it.
            if (it.id == editingId.value) it.copy(text = text, editedAt = "now") else it
        }
        editingId.value = null
        input.value = ""
    } else {
        // Input and reply are cleared before the coroutine runs, so a second tap cannot send the
        // same text or reply twice.
        input.value = ""
        // The random id doubles as the optimistic bubble's id and the clientId sent to the server,
        // letting the server echo be matched to the pending bubble.
        val clientId = UUID.randomUUID().toString()
        val replyId = replyTo.value?.id
        replyTo.value = null
        scope.launch {
            // Off-screen: jump to latest before appending the optimistic bubble.
            if (!atEnd.value) {
                chatScreenJumpToLatest(
                    socket, peer, token, chatCache, myUserId,
                    messages, atStart, atEnd, bottomRequest,
                )
            }
            // The timestamp is taken after any jump to the latest page, so the bubble sorts after
            // the freshly loaded messages.
            val now = nowIso()
            messages.value = messages.value + Message(
                id = clientId, sender = myUserId,
                text = text, timestamp = now, reply_to = replyId,
                pending = true,
            )
            socket.sendMessage(peer.username, text, replyToId = replyId, clientId = clientId)
        }
    }
}

private fun chatScreenReplySourceText(
    messages: androidx.compose.runtime.MutableState<List<Message>>,
    id: String,
): String =
    messages.value.firstOrNull { it.id == id }?.text ?: "Сообщение"

private fun chatScreenOpenForward(
    scope: kotlinx.coroutines.CoroutineScope,
    forwardMsg: androidx.compose.runtime.MutableState<Message?>,
    token: String,
    forwardTargets: androidx.compose.runtime.MutableState<List<Conversation>>,
    m: Message,
) {
    forwardMsg.value = m
    scope.launch {
        // Network failures and non-success bodies both leave forwardTargets unchanged; the forward
        // message is already set so the picker can open with the previous list.
        val resp = runCatching {
            NetworkModule.api.conversations("Bearer $token")
        }.getOrNull()?.body()
        resp?.let { forwardTargets.value = it.conversations }
    }
}

/** Plays a short tone for the given audio hint. */
private fun playAudioHint(hint: String) {
    // Unknown hints return before a ToneGenerator is created, so they cost nothing and make no
    // sound.
    val tone = when (hint) {
        "click" -> ToneGenerator.TONE_PROP_BEEP
        "task_done" -> ToneGenerator.TONE_PROP_ACK
        else -> return
    }
    runCatching {
        // Volume 80 is on ToneGenerator's 0–100 scale; construction can throw when audio resources
        // are unavailable, which runCatching swallows.
        val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        tg.startTone(tone, 250)
        // Release the generator once the tone has played.
        Handler(Looper.getMainLooper()).postDelayed(
            { tg.release() }, 700,
        )
    }
}

@Composable
private fun PendingMark(stuck: Boolean) {
    Text(
        text = if (stuck) "не доставлено · повторяю…" else "⏳",
        color = if (stuck) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

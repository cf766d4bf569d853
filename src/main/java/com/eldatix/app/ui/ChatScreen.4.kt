package com.eldatix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody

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
    fetchPage(token, peer)?.let { page ->
        setMessages(messages, page + queuedMessages(socket, peer, myUserId))
        setAtStart(atStart, page.size < PAGE_SIZE)
        setAtEnd(atEnd, true)
        // This counter is bumped rather than set, so a scroll is requested even when the screen is
        // already at the bottom.
        setBottomRequest(bottomRequest, bottomRequestOf(bottomRequest) + 1)
        chatCache.saveMessages(peer.id, page)
    }
    // The dialogue is marked read even if the page fetch failed.
    socket.sendRead(peer.id)
}

/** Подгрузка более старых сообщений. */
private fun loadOlder(
    scope: CoroutineScope,
    pagingOlder: MutableState<Boolean>,
    atStart: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    token: String,
    peer: Conversation,
) {
    // This stops a second page request while one is in flight, and stops requests once the start
    // of the dialogue is reached.
    if (pagingOlderOf(pagingOlder) || atStartOf(atStart)) {
        return
    }
    // The cursor is the oldest message that is not pending, because pending entries carry a
    // locally generated id. With no such message there is nothing to page from.
    val oldest = messagesOf(messages).firstOrNull { !it.pending }?.id ?: return
    setPagingOlder(pagingOlder, true)
    scope.launch {
        fetchPage(token, peer, oldest)?.let { page ->
            val existing = messagesOf(messages).map { it.id }.toSet()
            val older = page.filter { it.id !in existing }
            if (older.isNotEmpty()) {
                setMessages(messages, older + messagesOf(messages))
            }
            // A page shorter than PAGE_SIZE means no older messages remain. For example, 12 < 30
            // marks the start.
            if (page.size < PAGE_SIZE) {
                setAtStart(atStart, true)
            }
        }
        // This is cleared even when fetchPage returns null, so paging can be retried.
        setPagingOlder(pagingOlder, false)
    }
}

private fun latestMessagesOf(latestMessages: State<List<Message>>): List<Message> = latestMessages.value

/** Загружает файл на сервер и отправляет его сообщением в диалог. */
private fun uploadAndSend(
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
    // A label the caller set beforehand is kept.
    if (uploadingLabelOf(uploadingLabel) == null) {
        setUploadingLabel(uploadingLabel, "Отправка файла…")
    }
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            runCatching { ApiClient.api.uploadFile(token, part) }
        }
        val up = result.getOrNull()?.body()
        if (up != null) {
            // Новое сообщение добавляется в конец, поэтому сначала переходим к последним сообщениям.
            if (!atEndOf(atEnd)) {
                jumpToLatest(socket, peer, token, chatCache, myUserId, messages, atStart, atEnd, bottomRequest)
            }
            // The same tempId goes to sendMessage, so the pending entry can be matched to the
            // server's reply.
            val tempId = UUID.randomUUID().toString()
            setMessages(
                messages,
                messagesOf(messages) + Message(
                    id = tempId,
                    senderId = myUserId,
                    body = "",
                    sentAt = nowIso(),
                    pending = true,
                    attachmentUrl = up.attachment_url,
                    attachmentType = up.attachment_type,
                    attachmentName = up.attachment_name,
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
        // The toast shows on an exception or a non-success response. A success with an empty body
        // sends nothing and shows no toast.
        if (result.getOrNull()?.isSuccessful != true) {
            Toast.makeText(context, "Не удалось отправить файл", Toast.LENGTH_SHORT).show()
        }
        setUploading(uploading, false)
        setUploadingLabel(uploadingLabel, null)
    }
}

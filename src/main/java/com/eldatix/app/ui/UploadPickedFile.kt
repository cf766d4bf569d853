/*
 * Reads the picked file on the IO dispatcher; on failure it clears the uploading flags and shows a
 * toast, otherwise it sets a photo or file label from the MIME type and passes the part to
 * uploadAndSend.
 */
package com.eldatix.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Грузит выбранный файл и шлёт его как файловое сообщение. */
@Suppress("LongParameterList")
suspend fun uploadPickedFile(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    uploadingLabel: MutableState<String?>,
    scope: CoroutineScope,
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
    // Reading blocks, so it runs off the caller's thread; execution then resumes on the caller's
    // dispatcher.
    val part = withContext(Dispatchers.IO) {
        readFilePart(context, uri)
    }
    if (part == null) {
        // Only this early-return path resets the flags here.
        uploading.value = false
        uploadingLabel.value = null
        Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
        return
    }
    val type = context.contentResolver.getType(uri)
    // A null type counts as a file: "image/png" gives the photo label, "application/pdf" the file
    // one.
    val isImage = type != null && type.startsWith("image/")
    uploadingLabel.value = if (isImage) "Отправка фото…" else "Отправка файла…"
    uploadAndSend(
        scope, uploading, uploadingLabel, context, token, myUserId,
        socket, peer, atEnd, chatCache, messages, atStart, bottomRequest, part,
    )
}

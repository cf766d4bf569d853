/*
 * Builds the entries of one message's dropdown menu. Each entry acts only by writing the
 * MutableState holders, clipboard or socket it is given, so the caller sees the result through
 * those holders. Every entry sets menuFor to null after its work, except Forward, which clears it
 * first. Edit sends nothing; it only loads the message id into editingId and its text into input.
 */
package com.eldatix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import kotlinx.coroutines.CoroutineScope

// Context menu entries for a single chat message; edit and delete are only offered for own messages.
@Composable
internal fun ColumnScope.ChatScreenMenuContent(
    message: Message,
    isMe: Boolean,
    replyTo: MutableState<Message?>,
    menuFor: MutableState<String?>,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    forwardMsg: MutableState<Message?>,
    token: String,
    forwardTargets: MutableState<List<Conversation>>,
    editingId: MutableState<String?>,
    input: MutableState<String>,
    socket: EldatixSocket,
    messages: MutableState<List<Message>>
) {
// Copy appears only when the text is non-empty. Delete drops the message from the local list right
// after sending, without waiting for a reply, and filterNot removes every entry whose id matches.
DropdownMenuItem(text = { Text("Reply") },onClick = {
                    replyTo.value = message
                    menuFor.value = null
                },) ;if (message.text.isNotEmpty()) DropdownMenuItem(text = { Text("Copy") },onClick = {
                    clipboard.setText(AnnotatedString(message.text))
                    menuFor.value = null
                },) ;DropdownMenuItem(text = { Text("Forward") },onClick = {
                    menuFor.value = null
                    // Opens the picker at once and loads the targets from the server.
                    chatScreenOpenForward(scope, forwardMsg, token, forwardTargets, message)
                },) ;if (isMe) DropdownMenuItem(text = { Text("Edit") },onClick = {
                    editingId.value = message.id
                    input.value = message.text
                    menuFor.value = null
                },) ;if (isMe) DropdownMenuItem(text = { Text("Delete") },onClick = {
                    socket.sendDelete(message.id)
                    messages.value = messages.value.filterNot { it.id == message.id }
                    menuFor.value = null
                },)
}

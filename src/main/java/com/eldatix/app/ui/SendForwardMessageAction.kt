/*
 * Sends the pending forward message's text and attachment fields to the conversation's user over
 * the socket, then clears the pending message.
 */
package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message

internal class SendForwardMessageAction(
    private val eldatixSocket: EldatixSocket,
    private val conversation: Conversation,
    private val forwardMsg: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        // The state is read once, so every sent field comes from the same message.
        val fm = getForwardMsg(forwardMsg)
        // With no pending message, an empty text and null attachment fields are still sent.
        eldatixSocket.sendMessage(
            conversation.username,
            fm?.text ?: "",
            null,
            attachmentUrl = fm?.attachment_url,
            attachmentType = fm?.attachment_type,
            attachmentName = fm?.attachment_name
        )
        // The message is cleared after sending, so calling this again sends empty content.
        setForwardMsg(forwardMsg, null)
    }
}

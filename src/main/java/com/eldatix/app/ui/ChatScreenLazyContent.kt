/*
 * Adds one lazy-list item per message to a chat list. Each item gets its own horizontal drag
 * offset and is handed, along with every shared chat state holder, to ChatScreenMessageRow. The
 * row reads and writes the same holders as the rest of the screen, so reply, menu, playback,
 * forward and edit changes made in a row show up screen-wide.
 */
package com.eldatix.app.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import kotlinx.coroutines.CoroutineScope

/**
 * An extension on LazyListScope, so it can only be called inside a lazy list's content block.
 * Holders are passed through unchanged rather than unwrapped, so rows see later updates.
 */
internal fun LazyListScope.ChatScreenLazyContent(
    messagesState: MutableState<List<Message>>,
    myUserId: String,
    replyToState: MutableState<Message?>,
    menuForState: MutableState<String?>,
    playingUrlState: MutableState<String?>,
    playerRef: MutableState<MediaPlayer?>,
    context: Context,
    stuckIdsState: State<Set<String>>,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    forwardMsgState: MutableState<Message?>,
    token: String,
    forwardTargetsState: MutableState<List<Conversation>>,
    editingIdState: MutableState<String?>,
    inputState: MutableState<String>,
    socket: EldatixSocket
) {
    // Takes one snapshot of the list so that the count, the key lookup and the item lookup all
    // index the same list. An empty list adds no items.
    val itemsList = messagesState.value

    // Keys items by message id, so each row's remembered offset stays with its message when others
    // are inserted or removed. Ids must be unique, because lazy lists reject duplicate keys.
    items(
        count = itemsList.size,
        key = { index -> itemsList[index].id },
        itemContent = { index ->
            val msg = itemsList[index]
            // Horizontal drag offset of this message row
            var offsetX by remember { mutableFloatStateOf(0f) }

            ChatScreenMessageRow(
                msg = msg,
                offsetX = offsetX,
                onOffsetXChange = { offsetX = it },
                myUserId = myUserId,
                messages = messagesState,
                replyToState = replyToState,
                menuForState = menuForState,
                playingUrlState = playingUrlState,
                playerRef = playerRef,
                context = context,
                stuckIdsState = stuckIdsState,
                clipboard = clipboard,
                scope = scope,
                forwardTargetsState = forwardTargetsState,
                forwardMsgState = forwardMsgState,
                token = token,
                editingIdState = editingIdState,
                inputState = inputState,
                socket = socket
            )
        }
    )
}

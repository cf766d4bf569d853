package com.eldatix.app.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.Message

/**
 * Adds one lazy-list item per message, keyed by message id, so row state such as the drag offset
 * follows its message when the list shifts rather than staying at a position.
 */
internal fun LazyListScope.ChatScreenLazyContent(
    messagesState: androidx.compose.runtime.MutableState<List<Message>>,
    myUserId: String,
    replyToState: androidx.compose.runtime.MutableState<Message?>,
    menuForState: androidx.compose.runtime.MutableState<String?>,
    playingUrlState: androidx.compose.runtime.MutableState<String?>,
    playerRef: androidx.compose.runtime.MutableState<MediaPlayer?>,
    context: Context,
    stuckIdsState: androidx.compose.runtime.State<Set<String>>,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    scope: kotlinx.coroutines.CoroutineScope,
    forwardMsgState: androidx.compose.runtime.MutableState<Message?>,
    token: String,
    forwardTargetsState: androidx.compose.runtime.MutableState<List<Conversation>>,
    editingIdState: androidx.compose.runtime.MutableState<String?>,
    inputState: androidx.compose.runtime.MutableState<String>,
    socket: com.eldatix.app.data.EldatixSocket
) {
    // Read once per call; the key and content lambdas index into this snapshot, so both see the
    // same list even if the state is replaced before they run.
    val itemsList = messagesState.value

    // Duplicate message ids in the list would give duplicate keys, which LazyColumn rejects at
    // runtime.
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

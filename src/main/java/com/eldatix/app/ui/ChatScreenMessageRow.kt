package com.eldatix.app.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * One message bubble: own messages on the right, the peer's on the left. Dragging the bubble to
 * the right past the threshold and letting go makes it the reply target; a long press opens the
 * message menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatScreenMessageRow(
    msg: Message,
    offsetX: Float,
    onOffsetXChange: (Float) -> Unit,
    myUserId: String,
    messages: MutableState<List<Message>>,
    replyToState: MutableState<Message?>,
    menuForState: MutableState<String?>,
    playingUrlState: MutableState<String?>,
    playerRef: MutableState<MediaPlayer?>,
    context: Context,
    stuckIdsState: State<Set<String>>,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    forwardTargetsState: MutableState<List<Conversation>>,
    forwardMsgState: MutableState<Message?>,
    token: String,
    editingIdState: MutableState<String?>,
    inputState: MutableState<String>,
    socket: EldatixSocket,
) {
    val isMe = msg.from_id == myUserId
    val replyAt = with(LocalDensity.current) { 64.dp.toPx() }
    Box(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .align(if (isMe) Alignment.CenterEnd else Alignment.CenterStart)
                .offset { IntOffset(offsetX.roundToInt(), 0) }
                .pointerInput(msg.id) {
                    // The drag is summed here, so the gesture never reads a stale offsetX.
                    var dragged = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = {
                            if (dragged >= replyAt) replyToState.value = msg
                            onOffsetXChange(0f)
                        },
                        onDragCancel = { onOffsetXChange(0f) },
                    ) { _, dx ->
                        dragged = (dragged + dx).coerceIn(0f, replyAt * 1.5f)
                        onOffsetXChange(dragged)
                    }
                }
                .combinedClickable(onClick = {}, onLongClick = { menuForState.value = msg.id })
        ) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = if (isMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                ChatMessageContent(msg, messages.value, playingUrlState, playerRef, context, stuckIdsState.value)
            }
            DropdownMenu(expanded = menuForState.value == msg.id, onDismissRequest = { menuForState.value = null }) {
                ChatScreenMenuContent(
                    msg, isMe, replyToState, menuForState, clipboard, scope, forwardMsgState, token,
                    forwardTargetsState, editingIdState, inputState, socket, messages,
                )
            }
        }
    }
}

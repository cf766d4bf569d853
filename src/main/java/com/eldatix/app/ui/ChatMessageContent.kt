/*
 * Renders the body of one chat bubble as a column: reply quote, then an image, voice or file
 * attachment chosen by attachment_type, then text with the time and status. Voice playback goes
 * through two MutableState holders passed in by the caller, playingUrl and playerRef. When every
 * bubble gets the same holders, starting a clip stops and releases the previous player, so at most
 * one plays. A pending message shows PendingMark instead of the time and checks. The status sits
 * inline after the text when there is text, and otherwise forms a footer of its own.
 */
package com.eldatix.app.ui

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.eldatix.app.data.EldatixConfig
import com.eldatix.app.data.Message

/**
 * Тело одного пузыря сообщения: ответ-цитата, вложения (image /
 * audio / file), текст, время, галочки, pending-индикатор.
 *
 * allMessages — сообщения чата, нужны для текста ответа-цитаты.
 */
@Composable
internal fun ChatMessageContent(
    message: Message,
    allMessages: List<Message>,
    playingUrl: MutableState<String?>,
    playerRef: MutableState<MediaPlayer?>,
    context: Context,
    stuckPendingIds: Set<String>
) {
    Column(modifier = Modifier.padding(10.dp)) {
        // The quote comes from replySourceText, which looks up reply_to_id among allMessages, and
        // is cut to a single line.
        if (message.reply_to_id != null) {
            Text(
                replySourceText(allMessages, message.reply_to_id),
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // attachment_url is a path joined onto BASE_HTTP, and Coil loads the image asynchronously.
        if (message.attachment_url != null && message.attachment_type == "image") {
            AsyncImage(
                model = "${EldatixConfig.BASE_HTTP}${message.attachment_url}",
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)
            )
        }
        if (message.attachment_url != null && message.attachment_type == "audio") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val fullUrl = "${EldatixConfig.BASE_HTTP}${message.attachment_url}"
                // This compares the shared playingUrl with this bubble's URL. Another bubble's
                // clip playing therefore shows play here, and a change to playingUrl recomposes
                // the icon.
                val isPlaying = playingUrl.value == fullUrl
                IconButton(onClick = {
                    if (isPlaying) {
                        // Tapping the bubble that is playing stops and frees the player and clears
                        // both holders, which returns the icon to play.
                        playerRef.value?.stop()
                        playerRef.value?.release()
                        playerRef.value = null
                        playingUrl.value = null
                    } else {
                        // Any other bubble's player is stopped and released before the new one
                        // replaces it in playerRef.
                        playerRef.value?.stop()
                        playerRef.value?.release()
                        // The remote stream is buffered off the UI thread and plays once ready.
                        val mp = MediaPlayer().apply {
                            setDataSource(fullUrl)
                            // On natural end, and on a stream that fails to load (no error
                            // listener is set), the state is cleared and the player released, so
                            // the icon returns to play and playerRef never holds a released player.
                            setOnCompletionListener {
                                playingUrl.value = null
                                it.release()
                                playerRef.value = null
                            }
                            setOnPreparedListener { it.start() }
                            // prepareAsync returns at once, and playback starts only in the
                            // prepared listener.
                            prepareAsync()
                        }
                        // Both holders are set before buffering ends, so the icon shows pause
                        // while the stream loads.
                        playerRef.value = mp
                        playingUrl.value = fullUrl
                    }
                }) {
                    Icon(
                        if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null
                    )
                }
                Text("Голосовое сообщение", style = MaterialTheme.typography.labelSmall)
            }
        }
        if (message.attachment_url != null && message.attachment_type == "file") {
            val fullUrl = "${EldatixConfig.BASE_HTTP}${message.attachment_url}"
            // A null attachment_name falls back to the "Файл" label.
            val fileName = message.attachment_name
            Text(
                text = "📎 ${fileName ?: "Файл"}",
                modifier = Modifier.clickable {
                    // If no app can open the URL, startActivity throws, the exception is discarded
                    // and the tap does nothing. FLAG_ACTIVITY_NEW_TASK lets the start work from a
                    // context that is not an Activity.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                },
                style = MaterialTheme.typography.bodyMedium,
                textDecoration = TextDecoration.Underline
            )
        }
        // Text that merely repeats the attachment name is hidden. For example, a file whose text
        // equals its name shows only the 📎 line.
        if (message.text.isNotEmpty() && message.text != message.attachment_name) {
            Row(verticalAlignment = Alignment.Bottom) {
                // With weight and fill = false, long text shrinks to leave room for the edit mark,
                // time and checks, while short text does not stretch.
                Text(message.text, modifier = Modifier.weight(1f, fill = false))
                if (message.edited_at != null) {
                    Spacer(Modifier.width(4.dp))
                    Text("ред.", style = MaterialTheme.typography.labelSmall)
                }
                if (!message.pending) {
                    Spacer(Modifier.width(6.dp))
                    Text(formatMsgTime(message.created_at), style = MaterialTheme.typography.labelSmall)
                    // Either read_at or delivered == true gives a double check. A delivered value
                    // that is null or false gives a single check.
                    val mark = if (message.read_at != null) "✓✓"
                    else if (message.delivered == true) "✓✓"
                    else "✓"
                    Spacer(Modifier.width(4.dp))
                    Text(mark, style = MaterialTheme.typography.labelSmall)
                } else {
                    Spacer(Modifier.width(6.dp))
                    // The message counts as stuck only when its id is in stuckPendingIds.
                    PendingMark(stuck = message.id in stuckPendingIds)
                }
            }
        } else {
            // Without visible text, the pending mark or the time and checks form the bubble's last
            // row.
            if (message.pending) {
                PendingMark(stuck = message.id in stuckPendingIds)
            } else {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(formatMsgTime(message.created_at), style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(4.dp))
                    val mark = if (message.read_at != null) "✓✓"
                    else if (message.delivered == true) "✓✓"
                    else "✓"
                    Text(mark, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

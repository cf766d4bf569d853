/*
 * Waits for any running newer-message page load to finish, then starts one more load, unless the
 * list is already at its end.
 */
package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import kotlinx.coroutines.delay

internal suspend fun pollNewerMessages(atEnd: MutableState<Boolean>, pagingNewer: MutableState<Boolean>, socket: EldatixSocket, peer: Conversation, messages: MutableState<List<Message>>, token: String, skipFollowId: MutableState<String?>) {
    // Five checks with 300 ms waits give at most 1.5 s before giving up without loading.
    for (attempt in 0..4) {
        if (getAtEnd(atEnd)) return
        if (!getPagingNewer(pagingNewer)) {
            // Only one load is started per call, and the loop ends right after it.
            loadNewerOnce(socket, peer, pagingNewer, atEnd, messages, token, skipFollowId)
            return
        }
        // Paging of newer messages is still running; re-check shortly.
        delay(300)
    }
}

package com.eldatix.app.ui

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val FETCH_LIMIT = 30

/** Fetch one page of newer messages once; mark the end and send a read receipt when it's the last.
 *  True if a page arrived. */
suspend fun loadNewerOnce(
    socket: EldatixSocket,
    conversation: Conversation,
    pagingNewer: MutableState<Boolean>,
    atEnd: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    token: String,
    skipFollowId: MutableState<String>,
): Boolean {
    if (readPagingNewer(pagingNewer)) return false
    if (readAtEnd(atEnd)) return false
    // Pending messages have no server position, so the anchor is the newest sent one; with none,
    // there is nothing to page from.
    val newest = readMessages(messages).lastOrNull { !it.pending }?.id ?: return false
    writePagingNewer(pagingNewer, true)
    val page = fetchPage(token, conversation, null, newest)
    // Cleared before the null check so a failed fetch does not leave paging stuck on.
    writePagingNewer(pagingNewer, false)
    if (page == null) return false
    val have = readMessages(messages).map { it.id }.toSet()
    // Ids already present are dropped, so an overlapping page never duplicates messages.
    val fresh = page.filter { !have.contains(it.id) }
    if (fresh.isNotEmpty()) {
        // Records the last appended id, set before the list changes.
        writeSkipFollowId(skipFollowId, fresh.last().id)
        writeMessages(messages, readMessages(messages) + fresh)
    }
    // A short page means the server has nothing newer, e.g. 12 of 30.
    if (page.size < FETCH_LIMIT) {
        writeAtEnd(atEnd, true)
        socket.sendRead(conversation.id)
    }
    return true
}

/** Launch loading of one page of newer messages. */
fun loadNewer(
    scope: CoroutineScope,
    socket: EldatixSocket,
    peer: Conversation,
    pagingNewer: MutableState<Boolean>,
    atEnd: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    token: String,
    skipFollowId: MutableState<String>,
) {
    scope.launch {
        loadNewerOnce(socket, peer, pagingNewer, atEnd, messages, token, skipFollowId)
    }
}

/** Load the newest page, then read down to present-day. */
private fun loadMessages(
    scope: CoroutineScope, chatCache: ChatCache, peer: Conversation,
    socket: EldatixSocket, token: String,
    messages: MutableState<List<Message>>, atStart: MutableState<Boolean>, atEnd: MutableState<Boolean>,
    myUserId: String,
    pagingNewer: MutableState<Boolean>, skipFollowId: MutableState<String>,
) {
    scope.launch {
        val page = fetchPage(token, peer) ?: return@launch
        val pageIds = page.map { it.id }.toSet()
        // Messages already loaded, excluding unsent ones.
        val known = readMessages(messages).filter { !it.pending }
        // An empty cache or empty page counts as joined; otherwise any shared id proves no gap
        // lies between cached and fetched messages.
        val joins = known.isEmpty() || page.isEmpty() || known.any { pageIds.contains(it.id) }
        if (joins) {
            // Keep previously-loaded older messages only when the new page joins onto them.
            val firstAt = page.firstOrNull()?.created_at ?: ""
            // String comparison of created_at assumes timestamps sort lexically; a missing
            // timestamp becomes "" and counts as older than any dated first message.
            val older = known.filter { !pageIds.contains(it.id) && (it.created_at ?: "") < firstAt }
            if (older.isEmpty() && page.size < FETCH_LIMIT) writeAtStart(atStart, true)
            writeAtEnd(atEnd, true)   // the newest page IS the head — live from here
            writeMessages(messages, older + page + queuedMessages(socket, peer, myUserId))
            chatCache.saveMessages(peer.id, older + page)
            chatCache.patchConversation(peer.id, null, null, 0)
            socket.sendRead(peer.id)
            return@launch
        }
        // Returning after a gap: read down page by page, at most ten rounds.
        writeAtEnd(atEnd, false)
        var rounds = 0
        // Caps catch-up at ten pages (300 messages at FETCH_LIMIT 30); a failed or skipped fetch
        // returns false and ends the loop early.
        while (!readAtEnd(atEnd) && rounds < 10) {
            if (!loadNewerOnce(socket, peer, pagingNewer, atEnd, messages, token, skipFollowId)) break
            rounds++
        }
    }
}

/*
 * Keeps chat state in one private SharedPreferences file. The conversation list and each peer's
 * messages are stored as Gson JSON, and scroll positions, the last active peer and a speech flag
 * are stored as plain values. Per-peer keys end in the peer id. saveMessages reads the stored
 * scroll anchor to decide which messages to keep, so an anchor saved first shapes the next message
 * save. appendMessage and patchConversation each load, change and rewrite the stored JSON.
 */
package com.eldatix.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ChatCache(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("eldatix_chat_cache", Context.MODE_PRIVATE)
    private val gson = Gson()

    // ── Conversation list ────────────────────────────────────────────────────

    fun saveConversations(list: List<Conversation>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("conversations", gson.toJson(list)).apply()
    }

    fun loadConversations(): List<Conversation> {
        // A missing key gives an empty list, malformed JSON is caught by runCatching, and a JSON
        // null maps to empty, so callers never get null.
        val json = prefs.getString("conversations", null) ?: return emptyList()
        return runCatching {
            gson.fromJson<List<Conversation>>(json, object : TypeToken<List<Conversation>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    // ── Messages — scroll-position-aware window, not a naive "last 20" ───────
    //
    // Given the full list, this keeps up to WINDOW messages on each side of the
    // saved scroll anchor. With no anchor, or with the anchor at the bottom or
    // not found in the list, it saves the most recent window — list.takeLast(WINDOW).
    fun saveMessages(peerId: String, list: List<Message>) {
        // An anchor marked atBottom is dropped here, so it acts like no anchor and the newest
        // messages are kept.
        val anchor = loadScrollAnchor(peerId)?.takeIf { !it.atBottom }
        val window: List<Message> = if (anchor == null) {
            list.takeLast(WINDOW)
        } else {
            val anchorIndex = list.indexOfFirst { it.id == anchor.messageId }
            if (anchorIndex < 0) {
                list.takeLast(WINDOW)
            } else {
                // Example: with 50 messages and the anchor at index 30, start is 10 and end is 50
                // (51 clamped), which keeps 40 messages. With the anchor at 5, the range is 0
                // until 26. At most 41 are kept: the anchor plus 20 on each side.
                val start = (anchorIndex - WINDOW).coerceAtLeast(0)
                val end = (anchorIndex + WINDOW + 1).coerceAtMost(list.size)
                list.subList(start, end)
            }
        }
        // Pending (not yet sent) messages are not persisted.
        prefs.edit()
            .putString("messages_$peerId", gson.toJson(window.filterNot { it.pending }))
            .apply()
    }

    fun loadMessages(peerId: String): List<Message> {
        val json = prefs.getString("messages_$peerId", null) ?: return emptyList()
        return runCatching {
            gson.fromJson<List<Message>>(json, object : TypeToken<List<Message>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    // ── Scroll position — raw index/offset, per peer ─────────────────────────

    fun saveScroll(peerId: String, index: Int, offset: Int) {
        prefs.edit()
            .putInt("scroll_index_$peerId", index)
            .putInt("scroll_offset_$peerId", offset)
            .apply()
    }

    fun loadScroll(peerId: String): Pair<Int, Int>? {
        // Only the index key decides presence; a missing offset falls back to 0.
        if (!prefs.contains("scroll_index_$peerId")) return null
        return prefs.getInt("scroll_index_$peerId", 0) to prefs.getInt("scroll_offset_$peerId", 0)
    }

    // ── Scroll anchor — stable `message.id` + viewport px, per peer ──────────
    class ScrollAnchor(val messageId: String, val offset: Int, val atBottom: Boolean)

    fun saveScrollAnchor(peerId: String, messageId: String, offset: Int, atBottom: Boolean) {
        prefs.edit()
            .putString("anchor_id_$peerId", messageId)
            .putInt("anchor_offset_$peerId", offset)
            .putBoolean("anchor_bottom_$peerId", atBottom)
            .apply()
    }

    fun loadScrollAnchor(peerId: String): ScrollAnchor? {
        // With no stored id there is no anchor; offset and atBottom default to 0 and false.
        val messageId = prefs.getString("anchor_id_$peerId", null) ?: return null
        return ScrollAnchor(
            messageId,
            prefs.getInt("anchor_offset_$peerId", 0),
            prefs.getBoolean("anchor_bottom_$peerId", false),
        )
    }

    // ── Chats-list scroll position ───────────────────────────────────────────

    fun saveListScroll(index: Int, offset: Int) {
        prefs.edit()
            .putInt("list_scroll_index", index)
            .putInt("list_scroll_offset", offset)
            .apply()
    }

    /**
     * Never null: with nothing saved it returns 0 to 0.
     */
    fun loadListScroll(): Pair<Int, Int> =
        prefs.getInt("list_scroll_index", 0) to prefs.getInt("list_scroll_offset", 0)

    // ── Patch the last-message fields of a conversation in the cached list ───

    fun patchConversation(peerId: String, lastText: String? = null, lastAt: String? = null, unread: Int? = null) {
        val list = loadConversations()
        // Unknown peers cause no write, and no entry is created.
        if (list.none { it.id == peerId }) return
        saveConversations(list.map {
            // A null argument keeps the stored value, so this cannot clear a field to null.
            if (it.id != peerId) it else it.copy(
                last_text    = lastText ?: it.last_text,
                last_at      = lastAt ?: it.last_at,
                unread_count = unread ?: it.unread_count,
            )
        })
    }

    // ── Append one incoming socket message to its sender's cached messages ───

    fun appendMessage(ev: WsIncoming) {
        // Events without a sender id or message id are dropped and the cache is not touched.
        val peerId = ev.from_id ?: return
        val msg = Message(
            id = ev.id ?: return, from_id = peerId, to_id = ev.to_id, text = ev.text.orEmpty(), tts = ev.tts,
            from_username = ev.from_username ?: ev.from, reply_to_id = ev.reply_to_id,
            attachment_url = ev.attachment_url, attachment_type = ev.attachment_type, attachment_name = ev.attachment_name,
        )
        // This goes through saveMessages, so the windowing and pending rules apply and older
        // messages may be trimmed.
        saveMessages(peerId, loadMessages(peerId) + msg)
        // Only last_text changes; a null text keeps the old preview, and unread_count is
        // untouched.
        patchConversation(peerId, lastText = ev.text)
    }

    // ── Last active conversation ─────────────────────────────────────────────

    fun saveLastActive(peerId: String) {
        prefs.edit().putString("last_active", peerId).apply()
    }
    fun loadLastActive(): String? =
        prefs.getString("last_active", null)

    // ── speak_enabled ────────────────────────────────────────────────────────

    fun saveSpeakEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("speak_enabled", enabled).apply()
    }

    fun loadSpeakEnabled(): Boolean =
        prefs.getBoolean("speak_enabled", false)

    private companion object {
        // Messages kept on each side of an anchor, and the count kept when there is no usable
        // anchor.
        const val WINDOW = 20
    }
}

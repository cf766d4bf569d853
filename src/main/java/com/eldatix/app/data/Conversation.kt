/*
 * Holds one chat-list entry as cached and as returned by the API, with the trailing fields
 * defaulted.
 */
package com.eldatix.app.data

data class Conversation(
    val id: String,
    val username: String,
    val display_name: String?,
    val avatar_url: String?,
    val type: String,
    val last_text: String?,
    val last_at: String?,
    val unread_count: Int,
    val last_seen: String? = null,
    val pinned: Boolean = false,
    val muted: Boolean  = false,
    var online: Boolean = false,
)

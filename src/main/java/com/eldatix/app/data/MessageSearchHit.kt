package com.eldatix.app.data

/**
 * One message found by text: the peer of its conversation (peer_id is the peer account id, as
 * Conversation.id) and the message text.
 */
data class MessageSearchHit(
    val peer_id: String,
    val peer_username: String,
    val peer_display_name: String?,
    val text: String,
    val sent_at: String? = null
)

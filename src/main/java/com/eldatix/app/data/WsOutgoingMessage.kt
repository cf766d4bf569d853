package com.eldatix.app.data

// ── WebSocket message types ────────────────

data class WsOutgoingMessage(
    val type: String = "message",
    val to: String,
    val text: String,
    val reply_to_id: String? = null,
    val attachment_url: String? = null,
    val attachment_type: String? = null,
    val attachment_name: String? = null,
    val client_id: String? = null
)

/*
 * Holds one incoming message as a single flat record whose fields cover chat text, delivery
 * receipts, replies, presence, attachments, WebRTC call signalling, groups, conferences and error
 * codes.
 */
package com.eldatix.app.data

/**
 * Only type is required; every other field is nullable and defaults to null, so a reader switches
 * on type and must null-check whichever fields that case uses.
 */
data class WsIncoming(
    val type: String,
    val id: String? = null,
    val from: String? = null,
    val from_id: String? = null,
    val text: String? = null,
    val tts: Boolean? = null,
    val message_id: String? = null,
    val client_id: String? = null,
    val delivered: Boolean? = null,
    val by: String? = null,
    val account_id: String? = null,
    val username: String? = null,
    val message: String? = null,
    // reply
    val reply_to_id: String? = null,
    // presence
    val online: Boolean? = null,
    val last_seen: String? = null,
    val attachment_url: String? = null,
    val attachment_type: String? = null,
    val attachment_name: String? = null,
    val peer: String? = null,
    val to_id: String? = null,
    // WebRTC
    val call_id: String? = null,
    val from_username: String? = null,
    val sdp: String? = null,
    val candidate: IceCandidateDto? = null,
    val group_id: String? = null,
    val group_name: String? = null,
    val audio_hint: String? = null,
    val conf_id: String? = null,
    val agent_id: String? = null,
    // generic
    val code: Int? = null,
    val reason: String? = null,
    val invited: List<ConfPerson>? = null,
)

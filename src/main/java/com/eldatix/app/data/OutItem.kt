/*
 * Queued outgoing message record; clientId identifies it, and createdAt defaults to construction
 * time in milliseconds.
 */
package com.eldatix.app.data

data class OutItem(
    val clientId: String,
    val to: String,
    val text: String,
    val replyToId: String? = null,
    val attachmentUrl: String? = null,
    val attachmentType: String? = null,
    val attachmentName: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)

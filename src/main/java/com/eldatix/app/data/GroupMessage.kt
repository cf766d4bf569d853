package com.eldatix.app.data

/** A single message in a group conversation. */
data class GroupMessage(
    val id: String,
    val from_id: String,
    val text: String,
    val created_at: String? = null,
    val from_username: String? = null,
    val deleted: Boolean = false,
)

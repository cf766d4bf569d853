package com.eldatix.app.data

// Optional fields are nullable with a `null` default so that missing keys in a
// response do not break decoding.

/** A group summary: name, avatar, last message preview, unread and member counts. */
data class Group(
    val id: String,
    val name: String,
    val avatar_url: String? = null,
    val last_text: String? = null,
    val last_at: String? = null,
    val unread_count: Int = 0,
    val member_count: Int = 0,
)

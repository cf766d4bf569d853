package com.eldatix.app.data

/** Answer to marking a conversation read or unread: how many of the peer's messages are unread. */
data class UnreadCountResponse(val unread_count: Int)

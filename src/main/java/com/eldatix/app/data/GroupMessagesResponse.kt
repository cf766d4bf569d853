package com.eldatix.app.data

/** Wraps the group message array under `messages`. */
data class GroupMessagesResponse(val messages: List<GroupMessage> = emptyList())

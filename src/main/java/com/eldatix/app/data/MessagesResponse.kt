package com.eldatix.app.data

/** Wraps one page of a conversation's history under `messages`, oldest first. */
data class MessagesResponse(val messages: List<Message> = emptyList())

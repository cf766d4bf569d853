package com.eldatix.app.data

/** Wraps the message search results under `hits`. */
data class MessageSearchResponse(val hits: List<MessageSearchHit> = emptyList())

/*
 * Fetches conversations, gives the user's own entry a fixed name and pins it, then caches and
 * returns the list, with pinned entries first.
 */
package com.eldatix.app.data

// ── Network-failure-tolerant loaders ──────────────────────────────────────────

suspend fun refreshConversationsCache(cache: ChatCache, token: String, myUserId: String): List<Conversation>? {
    // Any thrown error or missing body returns null and leaves the cache unchanged.
    val response = runCatching { NetworkModule.api.conversations("Bearer $token") }.getOrNull()
    val resp = response?.body() ?: return null
    val list = resp.conversations
        .map { if (it.id == myUserId) it.copy(display_name = "Избранное", pinned = true) else it }
        .sortedByDescending { it.pinned }
    cache.saveConversations(list)
    return list
}

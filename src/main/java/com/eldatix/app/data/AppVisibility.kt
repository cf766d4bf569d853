package com.eldatix.app.data

/**
 * Which conversation the user is currently looking at, plus whether the app is
 * in the foreground at all.
 */
object AppVisibility {
    /**
     * Volatile so writes from the UI thread are seen by readers on other threads without locking.
     */
    @Volatile var foreground: Boolean = false

    /** "u:<peerId>" (direct) / "g:<groupId>" (group) / null (nothing open). */
    @Volatile var openChatKey: String? = null

    /**
     * Prefixes keep direct and group keys distinct even when a peer id equals a group id.
     */
    fun directKey(peerId: String) = "u:$peerId"
    fun groupKey(groupId: String) = "g:$groupId"
}

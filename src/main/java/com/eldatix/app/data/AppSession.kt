package com.eldatix.app.data

/**
 * Process-level session flags that survive activity recreation.
 */
object AppSession {
    /**
     * Starts false and lives for the process, so it resets only when the process restarts.
     */
    var hasRestoredActiveConversation = false
}

package com.eldatix.app.data

/**
 * Defaults to an empty list, so a missing sessions field yields no sessions rather than null.
 */
data class SessionsResponse(
    val sessions: List<UserSession> = emptyList()
)

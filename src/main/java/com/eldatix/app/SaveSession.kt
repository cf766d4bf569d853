/*
 * Persists a login and then publishes it. The session store saves the token and user first, then
 * the session state is set to the pair.
 */
package com.eldatix.app

import androidx.compose.runtime.MutableState
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.SessionStore

internal suspend fun saveSession(
    sessionStore: SessionStore,
    token: String,
    user: EldatixUser,
    sessionState: MutableState<Pair<String, EldatixUser>?>,
) {
    sessionStore.save(token, user)
    // This runs only after save returns. If save throws, the session state stays unchanged.
    setSession(sessionState, token to user)
}

/** Publishes [value] as the app's session. */
internal fun setSession(state: MutableState<Pair<String, EldatixUser>?>, value: Pair<String, EldatixUser>?) {
    state.value = value
}

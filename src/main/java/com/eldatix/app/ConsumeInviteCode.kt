/*
 * Completes an invite-code sign-in by persisting the token and user, publishing them to Compose
 * state, then calling the callback.
 */
package com.eldatix.app

import androidx.compose.runtime.MutableState

import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.SessionStore

internal suspend fun consumeInviteCode(
    store: SessionStore,
    token: String,
    user: EldatixUser,
    onInviteCodeConsumed: () -> Unit,
    sessionState: MutableState<Pair<String, EldatixUser>?>
) {
    store.save(token, user)
    sessionState.value = token to user
    onInviteCodeConsumed()
}

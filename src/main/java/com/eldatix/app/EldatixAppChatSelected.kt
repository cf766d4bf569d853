/*
 * Conversation-selected action that stores the chosen conversation as the active peer, then
 * navigates to "chat".
 */
package com.eldatix.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.eldatix.app.data.Conversation

internal class EldatixAppChatSelected(
    private val navController: NavHostController,
    private val activePeerState: MutableState<Conversation?>,
) : (Conversation) -> Unit {
    override fun invoke(c: Conversation) {
        // This must run before navigate, or the chat destination could first compose with a null
        // or previous peer.
        writeActivePeer(activePeerState, c)
        navController.navigate("chat")
    }
}

/** Stores the selected peer in the state the "chat" destination reads. */
internal fun writeActivePeer(state: MutableState<Conversation?>, c: Conversation) {
    state.value = c
}

/*
 * Composable content for the "chat" destination. It reads the peer chosen earlier from the shared
 * active-peer state. When both a peer and a socket exist, it shows the chat screen wired to back,
 * call and agent-listen actions. If either is missing, the destination renders nothing.
 */
package com.eldatix.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldatix.app.data.CallManager
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.ui.ChatScreen

internal class EldatixAppChatEntry(
    private val socket: EldatixSocket?,
    private val token: String,
    private val user: EldatixUser,
    private val activePeerState: MutableState<Conversation?>,
    private val context: Context,
    private val navController: NavHostController,
    private val callManager: CallManager?,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // This is read during composition, so a later write to the active-peer state recomposes
        // this content.
        val peer = readActivePeer(activePeerState)
        if (peer != null && socket != null) {
            // The effect is keyed on peer.id, so switching peers disposes the old effect before
            // the new one registers its key.
            DisposableEffect(peer.id) { EldatixAppChatEffect(peer, context).invoke(this) }
            ChatScreen(
                token = token,
                myUserId = user.id,
                peer = peer,
                socket = socket,
                onBack = EldatixAppChatBack(navController),
                onCall = EldatixAppCallPeer(peer, callManager),
                onListen = EldatixAppAgentCall(peer, callManager),
            )
        }
    }
}

/** The peer the "chat" destination shows, chosen before navigating there. */
internal fun readActivePeer(state: MutableState<Conversation?>): Conversation? = state.value

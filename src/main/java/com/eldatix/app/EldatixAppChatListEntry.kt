/*
 * Composable content for the chat list destination, shown only when a socket exists. It gives the
 * list actions to open a chat, the profile or the groups list, and to start a conference. Opening
 * a conversation writes the shared active-peer state before navigating, and the "chat" destination
 * reads that state.
 */
package com.eldatix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldatix.app.data.CallManager
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.ui.ChatListScreen

internal class EldatixAppChatListEntry(
    private val socket: EldatixSocket?,
    private val token: String,
    private val user: EldatixUser,
    private val navController: NavHostController,
    private val activePeerState: MutableState<Conversation?>,
    private val callManager: CallManager?,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        if (socket != null) {
            // The back stack entry is passed as the screen's lifecycle owner, so the screen
            // follows this destination's lifecycle.
            ChatListScreen(
                token = token,
                myUserId = user.id,
                myUsername = user.username,
                socket = socket,
                onOpenConversation = EldatixAppChatSelected(navController, activePeerState),
                onOpenProfile = EldatixAppOpenProfile(navController),
                onOpenGroups = EldatixAppOpenGroups(navController),
                onStartConference = EldatixAppStartConference(callManager),
                screenLifecycleOwner = backStackEntry,
            )
        }
    }
}

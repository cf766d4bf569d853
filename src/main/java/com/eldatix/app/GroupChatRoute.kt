/*
 * Shows the group chat screen only while both an active group and a socket exist, and shows
 * nothing otherwise. A DisposableEffect keyed on the group id marks that chat as open and clears
 * its notifications before the screen composes.
 */
package com.eldatix.app

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.eldatix.app.data.AppVisibility
import com.eldatix.app.data.Group
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.MessageNotifier
import com.eldatix.app.ui.GroupChatScreen

/** Экран группового чата: помечает чат открытым и снимает его уведомления. */
internal class GroupChatRoute(
    private val socket: EldatixSocket?,
    private val token: String,
    private val user: EldatixUser,
    private val activeGroupState: MutableState<Group?>,
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the MutableState during composition makes this route recompose when the active
        // group is replaced or cleared.
        val currentGroup = activeGroupState.value
        if (currentGroup != null && socket != null) {
            // Keying on the id reruns the effect when the user switches groups, and Compose
            // disposes the previous result first.
            DisposableEffect(currentGroup.id) {
                val key = AppVisibility.groupKey(currentGroup.id)
                AppVisibility.openChatKey = key
                MessageNotifier.cancel(context, key)
                // Compose disposes this result when the group id changes or the route leaves
                // composition.
                EldatixAppGroupChatDisposable(key)
            }
            GroupChatScreen(
                token = token,
                myId = user.id,
                group = currentGroup,
                socket = socket,
                onBack = { navController.popBackStack() },
            )
        }
    }
}

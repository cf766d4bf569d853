/*
 * Composable content for the "groups" destination. It shows the groups screen with the token, a
 * back action that pops the stack, and a select action. The select action records the chosen group
 * in the shared state before navigating to "group". It needs no socket, so it always renders.
 */
package com.eldatix.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eldatix.app.data.Group
import com.eldatix.app.ui.GroupsScreen

internal class EldatixAppGroupsEntry(
    private val token: String,
    private val navController: NavHostController,
    private val activeGroupState: MutableState<Group?>,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        GroupsScreen(
            token = token,
            onBack = EldatixAppGroupsBack(navController),
            onSelect = EldatixAppGroupSelected(navController, activeGroupState),
        )
    }
}

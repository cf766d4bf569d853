/*
 * Group-selected action that stores the chosen group as the active group, then navigates to
 * "group".
 */
package com.eldatix.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.eldatix.app.data.Group

internal class EldatixAppGroupSelected(
    private val navController: NavHostController,
    private val activeGroupState: MutableState<Group?>,
) : (Group) -> Unit {
    override fun invoke(g: Group) {
        // This must precede navigate, or the group destination could read a null or previous
        // group.
        writeActiveGroup(activeGroupState, g)
        navController.navigate("group")
    }
}

/** Stores the selected group in the state the "group" destination reads. */
internal fun writeActiveGroup(state: MutableState<Group?>, g: Group) {
    state.value = g
}

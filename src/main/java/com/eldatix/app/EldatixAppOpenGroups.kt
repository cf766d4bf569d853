/*
 * Action that pushes the "groups" destination onto the navigation back stack.
 */
package com.eldatix.app

import androidx.navigation.NavHostController

internal class EldatixAppOpenGroups(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("groups")
    }
}

/*
 * Action that pushes the "profile" destination onto the navigation back stack.
 */
package com.eldatix.app

import androidx.navigation.NavHostController

internal class EldatixAppOpenProfile(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("profile")
    }
}

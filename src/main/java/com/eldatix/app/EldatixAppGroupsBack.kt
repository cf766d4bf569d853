/*
 * Back action for the groups list that pops the top back stack entry.
 */
package com.eldatix.app

import androidx.navigation.NavHostController

internal class EldatixAppGroupsBack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}

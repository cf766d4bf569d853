/*
 * Back action for the chat screen that pops the top entry off the navigation back stack.
 */
package com.eldatix.app

import androidx.navigation.NavHostController

internal class EldatixAppChatBack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}

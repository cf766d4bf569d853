/*
 * Shows the profile screen with back navigation and logout. Logout runs in the given scope. It
 * first tries to unregister push using the still-valid token, then clears the stored session, and
 * finally nulls the shared session state.
 */
package com.eldatix.app

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.PushRegistrar
import com.eldatix.app.data.SessionStore
import com.eldatix.app.ui.ProfileScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileRoute(
    private val token: String,
    private val user: EldatixUser,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val sessionStore: SessionStore,
    private val context: Context,
    private val sessionState: MutableState<Pair<String, EldatixUser>?>,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ProfileScreen(
            token = token,
            user = user,
            onBack = { navController.popBackStack() },
            onLogout = {
                scope.launch {
                    // Ошибка отписки от push не мешает выходу
                    runCatching { PushRegistrar.unregister(context, token) }
                    // The stored session is cleared only after the unregister attempt, because
                    // that call still needs the token.
                    sessionStore.clear()
                    // Nulling the state last means anything reading sessionState sees the logout
                    // only after the store is already empty.
                    sessionState.value = null
                }
            },
        )
    }
}

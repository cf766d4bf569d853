/*
 * Shows ProfileRoute alone in a one-destination NavHost and checks the logout flow. Logging out
 * must first ask for confirmation, then clear both the session state passed in and the
 * SessionStore. The stored session is seeded with a real token from the BackendStandIn.shared
 * server before the content is set.
 */
package com.eldatix.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp") // the log-out button on screen
class ProfileRouteTest {
    private val server = BackendStandIn.shared
    @get:Rule(order = Int.MIN_VALUE) val drained = drainMainLooper
    @get:Rule val rule = createComposeRule(MainThreadDispatcher())

    @Test
    fun logoutAfterConfirmationClearsTheStoredSession() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val user = server.addUser("ann${System.nanoTime()}")
        val token = server.login(user.username)
        val me = EldatixUser(user.id, user.username, "human", 1)
        val store = SessionStore(context)
        runBlocking { store.clear(); store.save(token, me) }
        // The same state object is handed to ProfileRoute, which is expected to set it to null on
        // logout.
        val session = mutableStateOf<Pair<String, EldatixUser>?>(token to me)
        rule.setContent {
            val nav = rememberNavController()
            val scope = rememberCoroutineScope()
            NavHost(nav, startDestination = "profile") {
                // ProfileRoute builds the destination's content, which is invoked with the
                // composable's scope and back-stack entry.
                composable("profile") { ProfileRoute(token, me, nav, scope, store, context, session)(this, it) }
            }
        }
        rule.onNodeWithText("Выйти").performClick()
        rule.onNodeWithText("Выйти из Eldatix?").assertExists()
        // With the dialog open, two nodes read 'Выйти'. The last one is taken as the dialog's
        // confirmation.
        rule.onAllNodesWithText("Выйти").onLast().performClick()
        // Waits because logout finishes asynchronously, and the store is checked only after the
        // state clears.
        rule.waitUntil(30_000) { session.value == null }
        assertNull(runBlocking { store.current() })
    }
}

/*
 * Drives MainActivity end to end under Robolectric against the BackendStandIn.shared server. Each
 * test seeds users and messages on that server and sets or clears the stored session through
 * SessionStore. It then launches the activity with an ActivityScenario and waits on visible texts
 * rather than sleeping. The session store is read back to see who ended up signed in, while
 * ChatCache and the NotificationManager are read to check what a live message left behind. The
 * server is shared across tests, so every test instance makes its own users with nanoTime-suffixed
 * names.
 */
package com.eldatix.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.data.AppSession
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.CreateGroupRequest
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as it starts: MainActivity, its host and EldatixApp, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MainActivityTest {
    private val server = BackendStandIn.shared
    /**
     * Declared with the lowest order, so JUnit applies it outside the compose rule below.
     */
    @get:Rule(order = Int.MIN_VALUE) val drained = drainMainLooper
    @get:Rule val rule = createEmptyComposeRule(MainThreadDispatcher())
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = SessionStore(context)
    /**
     * JUnit makes a fresh instance per test method, so each test gets fresh users, and the
     * nanoTime suffix keeps their names unique on the shared server. Only ann gets a known
     * password, which the sign-in test needs.
     */
    private val ann = server.addUser("ann${System.nanoTime()}", password = "ann-pass")
    private val bob = server.addUser("bob${System.nanoTime()}")

    /**
     * Every test starts signed out, and tests that need a session call signedIn explicitly
     * afterwards.
     */
    @Before fun signedOut() = runBlocking { store.clear() }

    /**
     * Stores a real token from the server together with ann's profile, so the app starts as ann
     * without the sign-in screen.
     */
    private fun signedIn() = runBlocking { store.save(server.login(ann.username), EldatixUser(ann.id, ann.username, "human", 1)) }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    /**
     * Polls the semantics tree for up to 30 seconds until some node carries the text, so slow
     * network round trips don't fail the test.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 30_000)

    /**
     * Clears the field first so new text is not appended to what is there, e.g. the second
     * password typed after 'wrong'.
     */
    private fun type(label: String, text: String) =
        rule.onNodeWithText(label).apply { performTextClearance(); performTextInput(text) }

    @Test
    fun signInShowsTheServersRefusalThenOpensTheList() {
        launch()
        waitFor("Вход в Eldatix")
        type("Ник", ann.username)
        type("Пароль", "wrong")
        rule.onNodeWithText("Войти").performClick()
        // The refusal must appear on the sign-in screen itself, which is then reused for the
        // second attempt.
        waitFor("Неверный логин или пароль")
        type("Пароль", "ann-pass")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Диалоги")
        assertEquals(ann.id, runBlocking { store.current() }?.second?.id)
    }

    @Test
    fun anInviteLinkOpensRegistrationWithItsCode() {
        // The link carries the referral code lowercased, while the registration screen is expected
        // to show it exactly as ann.referralCode.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/i/${ann.referralCode.lowercase()}")).setClass(context, MainActivity::class.java))
        waitFor("Регистрация")
        rule.onNodeWithText(ann.referralCode).assertExists()
        val name = "new${System.nanoTime()}"
        type("Ник", name)
        type("Пароль", "pw")
        rule.onNodeWithText("Зарегистрироваться").performClick()
        waitFor("Диалоги")
        assertEquals(name, runBlocking { store.current() }?.second?.username)
    }

    @Test
    fun aRelaunchRestoresTheSessionWithoutSignIn() {
        signedIn()
        // The first launch only has to start and close. The second must read the saved session and
        // skip sign-in.
        launch().close()
        launch()
        waitFor("Диалоги")
        rule.onNodeWithText("Вход в Eldatix").assertDoesNotExist()
    }

    @Test
    fun anIntentWithAPeerOpensThatChat() {
        server.sendAs(bob.username, ann.username, "привет")
        signedIn()
        // The peer extras make the activity open bob's chat directly instead of the list.
        launch(Intent(context, MainActivity::class.java).putExtra("peer_id", bob.id).putExtra("peer_username", bob.username))
        waitFor("Сообщение") // the chat's input
        waitFor("привет")
    }

    @Test
    fun aNewStartReopensTheChatLastLeftAndASecondLaunchShowsTheList() {
        server.sendAs(bob.username, ann.username, "привет")
        signedIn()
        launch().use {
            waitFor("привет")
            // The first node with the text is the list row. Clicking it opens the chat, which
            // becomes the chat last left.
            rule.onAllNodesWithText("привет").onFirst().performClick()
            waitFor("Сообщение")
        }
        // Clearing the flag lets the next launch restore the last chat. The third launch runs with
        // the flag as that launch left it and is expected to show the list.
        AppSession.hasRestoredActiveConversation = false // a new process
        launch().use {
            waitFor("Сообщение")
            waitFor("привет")
        }
        launch()
        waitFor("Диалоги")
        rule.onNodeWithText("Сообщение").assertDoesNotExist()
    }

    @Test
    fun theRoutesLeadToChatGroupsGroupAndProfileAndBack() {
        server.sendAs(bob.username, ann.username, "привет")
        signedIn()
        // The group is created through the app's own REST client with ann's bearer token. body()!!
        // fails the test when the server answers without a body.
        val group = runBlocking { NetworkModule.api.createGroup("Bearer ${server.login(ann.username)}", CreateGroupRequest("Команда${System.nanoTime()}", listOf(bob.id))) }.body()!!
        val scenario = launch()
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        waitFor("привет")
        rule.onAllNodesWithText("привет").onFirst().performClick()
        waitFor("Сообщение")
        back()
        waitFor("Диалоги")
        rule.onNodeWithText("Группы").performClick()
        waitFor(group.name)
        rule.onNodeWithText(group.name).performClick()
        // The group's name also appears on the groups list, so leaving that list is detected by
        // the 'Группы' text disappearing.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Группы").fetchSemanticsNodes().isEmpty() }
        back()
        // Two back presses are expected to lead from the group, through the groups list, to
        // 'Диалоги'.
        back()
        waitFor("Диалоги")
        rule.onNodeWithText(ann.username).performClick()
        waitFor("Профиль")
    }

    @Test
    fun aMessageArrivingWhileTheAppRunsIsCachedAckedAndNotified() {
        signedIn()
        launch()
        waitFor("Диалоги")
        // Waits until the server sees ann's socket online, so the next message reaches the running
        // app live.
        await(30_000, "socket") { server.online(ann.id) }
        val m = server.sendAs(bob.username, ann.username, "hi")
        // m.acked is set on the server's record once the app acknowledges the message.
        rule.untilOnMainLooper("ack") { m.acked }
        assertEquals("hi", ChatCache(context).loadMessages(bob.id).last().text)
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // The direct-chat notification is tagged 'u:' plus the sender's id.
        rule.untilOnMainLooper("notification") { nm.activeNotifications.any { it.tag == "u:${bob.id}" } }
        rule.untilOnMainLooper("refreshed list") { ChatCache(context).loadConversations().any { it.id == bob.id } }
    }
}

package com.eldatix.app.ui

import android.app.Application
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.BuildConfig
import com.eldatix.app.MainThreadDispatcher
import com.eldatix.app.await
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.drainMainLooper
import com.eldatix.app.untilOnMainLooper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The chat list screen against the backend stand-in: list, live updates, searches, menu, 🐞 and update. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    private val server = BackendStandIn.shared
    /**
     * Outermost rule, applied around the compose rule.
     */
    @get:Rule(order = Int.MIN_VALUE) val drained = drainMainLooper
    @get:Rule val rule = createComposeRule(MainThreadDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Filled by the open-conversation callback; tests assert on the peer ids passed to it.
     */
    private val opened = mutableListOf<Conversation>()
    /**
     * Each invitation the conference dialog confirms, stored as its list of names.
     */
    private val conferences = mutableListOf<List<String>>()

    private fun user(name: String) = server.addUser("$name${System.nanoTime()}")

    /**
     * Composes the screen for the user. With live set, the socket connects and the test waits for
     * it first; otherwise the socket is passed unconnected. A token the server does not know, as
     * the cached-list test passes, leaves only the cache to fill the screen.
     */
    private fun show(me: BackendStandIn.User, live: Boolean = false, token: String = server.login(me.username),
                     owner: LifecycleOwner? = null): EldatixSocket {
        val socket = EldatixSocket(NetworkModule.okHttp, token)
        if (live) socket.connect().also { await(what = "socket") { socket.connected.value } }
        rule.setContent { ChatListScreen(token, me.id, me.username, socket, { opened += it },
            onStartConference = { conferences += it }, screenLifecycleOwner = owner) }
        return socket
    }

    /**
     * Substring matching is the default. Counts such as the unread badge pass false so that "2"
     * does not match inside longer text.
     */
    private fun shown(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, cond: () -> Boolean) = rule.untilOnMainLooper(what, cond)

    @Before
    fun noRelease() {
        server.release = null
    }

    @Test
    fun showsTheServersConversationsAndLiveUpdatesMoveThem() {
        val me = user("me")
        val bob = user("bob")
        val eve = user("eve")
        // These are sent before the screen exists, so they must arrive through the server's
        // conversation list, not the socket.
        server.sendAs(bob.username, me.username, "от Боба")
        server.sendAs(eve.username, me.username, "от Евы")
        val socket = show(me, live = true)
        waitFor("the server's conversations") { shown("от Боба") && shown("от Евы") }

        server.sendAs(bob.username, me.username, "снова Боб")
        // The newer message replaces the row's preview instead of adding a second row for Bob.
        waitFor("the live preview") { shown("снова Боб") && !shown("от Боба") }
        val bobSocket = EldatixSocket(NetworkModule.okHttp, server.login(bob.username)).also { it.connect() }
        // Bob's own socket connecting must mark him online in the list.
        waitFor("bob online") { shown("●") }
        bobSocket.close()
        socket.close()

        rule.onNodeWithText("🐞").performClick()
        // The 🐞 button opens a conversation whose id is the user's own.
        assertEquals(me.id, opened.single().id)
    }

    @Test
    fun resumingTheScreenReloadsTheList() {
        val me = user("me")
        val bob = user("bob")
        server.sendAs(bob.username, me.username, "раньше")
        // Starts at CREATED so the first load happens. Moving to RESUMED must then fetch again and
        // pick up the message sent in between.
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }
        }
        show(me, owner = owner)
        waitFor("the list") { shown("раньше") }
        server.sendAs(bob.username, me.username, "пока не смотрел")
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        waitFor("the reload on resume") { shown("пока не смотрел") }
    }

    @Test
    fun theCachedListShowsAtItsSavedPositionAndScrollingSavesIt() {
        val me = user("me")
        val cache = ChatCache(app)
        // Forty cached rows, with the list's saved first visible item at index 20 and offset 0.
        cache.saveConversations((0 until 40).map { Conversation("p$it", "peer$it", null, null, "human", "текст $it", null, 0) })
        cache.saveListScroll(20, 0)
        show(me, token = "нет такого")
        waitFor("the cached list") { shown("@peer20") }
        // Substring matching makes this cover @peer10 to @peer19 as well, so none of those rows,
        // nor row 1, may be on screen.
        assertFalse(shown("@peer1"))
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(30)
        // Scrolling to 30 must be written back to the cache as the new first index.
        waitFor("the saved position") { cache.loadListScroll().first == 30 }
    }

    @Test
    fun userSearchOpensAChatWithThePeer() {
        val me = user("me")
        val zed = user("zed")
        show(me)
        rule.onNodeWithContentDescription("найти").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(zed.username)
        waitFor("the found user") { shown("@${zed.username}") }
        // Index 0 picks the first match in case the name appears more than once.
        rule.onAllNodesWithText("@${zed.username}")[0].performClick()
        assertEquals(listOf(zed.id to zed.username), opened.map { it.id to it.username })
    }

    @Test
    fun theConferenceDialogHandsOnTheTypedAgentNames() {
        show(user("me"))
        rule.onNodeWithText("👥").performClick()
        // Mixed separators (a leading @, a comma, a double space) must still yield three bare
        // names in order.
        rule.onNode(hasSetTextAction()).performTextInput("@ocean, echo  flora")
        rule.onNodeWithText("Пригласить").performClick()
        assertEquals(listOf(listOf("ocean", "echo", "flora")), conferences)
    }

    @Test
    fun messageSearchFindsASentTextAndOpensItsChat() {
        val me = user("me")
        val bob = user("bob")
        val text = "кодовое слово ${System.nanoTime()}"
        // Sent by the user to Bob, so the hit must open the chat with Bob.
        server.sendAs(me.username, bob.username, text)
        show(me)
        rule.onNodeWithText("🔍").performClick()
        // Types only the last 12 characters, so the search must match by substring.
        rule.onNode(hasSetTextAction()).performTextInput(text.takeLast(12))
        // Limited to the dialog so the hit is not confused with the row preview behind it.
        val hit = hasText(text) and hasAnyAncestor(isDialog())
        waitFor("the hit") { rule.onAllNodes(hit).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hit).performClick()
        assertEquals(bob.id, opened.single().id)
        // Opening a hit also closes the message search dialog.
        assertFalse(shown("Поиск в сообщениях"))
    }

    @Test
    fun eachMenuActionChangesTheServerAndTheRow() {
        val me = user("me")
        val bob = user("bob")
        server.sendAs(bob.username, me.username, "раз")
        server.sendAs(bob.username, me.username, "два")
        show(me)
        val name = "@${bob.username}"
        waitFor("the row") { shown(name) && shown("2", false) }
        // Counts Bob's messages to the user that the server still holds unread; it is evaluated
        // again on each poll.
        val unread = { server.messages.count { it.fromId == bob.id && it.toId == me.id && it.readAt == null } }
        // The menu checks below expect this object's fields to change as the server applies each
        // action.
        val flags = server.flags(me.id, bob.id)
        // Long-presses Bob's row, picks the menu item, and waits until done holds.
        fun menu(item: String, what: String, done: () -> Boolean) {
            rule.onNodeWithText(name, substring = true).performTouchInput { longClick() }
            rule.onNodeWithText(item).performClick()
            waitFor(what, done)
        }
        // With the server out of reach the pin fails and the row stays as it was.
        val serving = server.server.dispatcher
        val refused = CopyOnWriteArrayList<String>()
        // Every request has its connection dropped after it is read, and its path is recorded. The
        // wait below ends once the conversations path was requested.
        server.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
                .setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST).also { refused += request.path }
        }
        try {
            menu("Pin conversation", "the refused pin and reload") { "/api/conversations" in refused }
        } finally {
            server.server.dispatcher = serving
        }
        assertFalse(flags.pinned || shown("📌"))
        // Each action is checked both on the server's data and on the row: the unread badge, the 📌
        // prefix, the 🔕 suffix.
        menu("Прочитано", "read") { unread() == 0 && !shown("2", false) }
        menu("Непрочитано", "unread") { unread() == 1 && shown("1", false) }
        menu("Pin conversation", "pin") { flags.pinned && shown("📌 $name") }
        menu("Unpin", "unpin") { !flags.pinned && !shown("📌") }
        menu("Mute notifications", "mute") { flags.muted && shown("$name 🔕") }
        menu("Unmute notifications", "unmute") { !flags.muted && !shown("🔕") }
        // Delete sets the server's cleared-up-to mark and removes the row.
        menu("Удалить", "delete") { flags.clearedUpTo > 0 && !shown(name) }
    }

    @Test
    fun aNewerReleaseIsDownloadedAndInstalledButNotAnEqualOrOlderOne() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = "APK ${System.nanoTime()}".toByteArray()
        show(user("me"))
        // None of these may count as newer than the build, including the build's own version.
        for (older in listOf(BuildConfig.VERSION_NAME, "0.9.3", "0.9.21.0")) {
            server.publishRelease(older, null, apk)
            // Reset so the toast checked next is one from this round.
            ShadowToast.reset()
            waitFor("the check button") { shown("↻") }
            rule.onNodeWithText("↻").performClick()
            waitFor("no update for $older") { ShadowToast.getTextOfLatestToast() == "У вас последняя версия" }
            assertFalse(shown("Доступно обновление"))
        }
        // Numerically 0.10 is above 0.9.x although it sorts below it as a string, and the test
        // expects it to be offered.
        server.publishRelease("0.10", "Исправления", apk)
        waitFor("the check button") { shown("↻") }
        rule.onNodeWithText("↻").performClick()
        waitFor("the offer") { shown("Доступно обновление v0.10") && shown("Исправления") }
        rule.onNodeWithText("Обновить").performClick()
        // Expected install request: a view of the APK through the app's FileProvider with read
        // permission, after the bytes were saved as update.apk in the downloads folder.
        waitFor("the installer") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.eldatix.app.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").readBytes().contentEquals(apk))
        assertFalse(shown("Доступно обновление"))
    }

    @Test
    fun aFailedDownloadSaysSoAndWithoutInstallPermissionItsSettingOpens() {
        // Installing is not permitted, so once a download succeeds the screen must open the
        // permission setting instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        server.publishRelease("99.0", null, byteArrayOf(1, 2, 3))
        show(user("me"))
        waitFor("the offer") { shown("Доступно обновление v99.0") }
        // Withdrawing the release makes the download fail after the offer is already shown.
        server.release = null
        rule.onNodeWithText("Обновить").performClick()
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == "Не удалось скачать обновление" }
        // A failed download starts no activity.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null)

        server.publishRelease("99.0", null, byteArrayOf(1, 2, 3))
        rule.onNodeWithText("↻").performClick()
        waitFor("the offer again") { shown("Доступно обновление v99.0") }
        rule.onNodeWithText("Обновить").performClick()
        waitFor("the permission setting") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }
}

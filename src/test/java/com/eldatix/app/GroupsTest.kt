package com.eldatix.app

import android.app.Application
import android.app.NotificationManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.data.AppVisibility
import com.eldatix.app.data.CreateGroupRequest
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.data.Group
import com.eldatix.app.data.MessageNotifier
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.ui.GroupChatScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    private val server = BackendStandIn.shared
    @get:Rule(order = Int.MIN_VALUE) val drained = drainMainLooper
    @get:Rule val rule = createComposeRule(MainThreadDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun newUser() = server.addUser("u${System.nanoTime()}")
    private fun createGroup(token: String, name: String, members: List<String>) = runBlocking {
        NetworkModule.api.createGroup("Bearer $token", CreateGroupRequest(name, members)).body()!!
    }
    private fun socketOf(token: String) = EldatixSocket(NetworkModule.okHttp, token)
        .also { s -> s.connect(); await(what = "socket") { s.connected.value } }

    @After fun reset() {
        AppVisibility.openChatKey = null
    }

    @Test
    fun theListShowsCreatedGroupsOfTheMemberAndATapOpensTheGroupChatUntilBack() {
        val (ann, bob, cid) = List(3) { newUser() }
        val token = server.login(bob.username)
        val team = createGroup(server.login(ann.username), "Команда", listOf(bob.id))
        createGroup(server.login(cid.username), "Чужая", emptyList())
        val key = AppVisibility.groupKey(team.id)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        MessageNotifier.show(app, MessageNotifier.Incoming("x", ann.id, ann.username, "ранее", team.id, team.name))
        assertNotNull(notifications.getNotification(key, 1))
        val socket = socketOf(token)
        val me = EldatixUser(bob.id, bob.username, "human", 0)
        val activeGroup = mutableStateOf<Group?>(null)
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "list") {
                composable("list") { Text("Диалоги") }
                val groups = EldatixAppGroupsEntry(token, nav, activeGroup)
                composable("groups") { with(groups) { Content(it) } }
                composable("group") { GroupChatRoute(socket, token, me, activeGroup, app, nav)(this, it) }
            }
        }
        rule.runOnIdle { nav.navigate("groups") }
        rule.waitUntilAtLeastOneExists(hasText("Команда"), 10_000)
        rule.onNodeWithText("Чужая").assertDoesNotExist()

        rule.onNodeWithText("Команда").performClick()
        rule.untilOnMainLooper("the group chat open") { AppVisibility.openChatKey == key }
        assertEquals(team.id, activeGroup.value?.id)
        assertNull(notifications.getNotification(key, 1))

        rule.onNodeWithContentDescription("Назад").performClick()
        rule.untilOnMainLooper("the group chat closed") { AppVisibility.openChatKey == null }
        rule.onNodeWithText("Команда").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Диалоги").assertExists()
        socket.close()
    }

    @Test
    fun aMessageSentInTheGroupChatReachesTheOtherMembersOpenGroupChat() {
        val (ann, bob) = List(2) { newUser() }
        val annToken = server.login(ann.username)
        val bobToken = server.login(bob.username)
        val group = createGroup(annToken, "Чат", listOf(bob.id))
        val annSocket = socketOf(annToken)
        val bobSocket = socketOf(bobToken)
        annSocket.sendGroupMessage(group.id, "из истории")
        await(what = "history") { server.groupMessages.any { it.groupId == group.id } }
        rule.setContent {
            Column {
                Box(Modifier.weight(1f)) { GroupChatScreen(annToken, ann.id, group, annSocket) {} }
                Box(Modifier.weight(1f)) { GroupChatScreen(bobToken, bob.id, group, bobSocket) {} }
            }
        }
        val sent = hasText("привет всем") and hasSetTextAction().not()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("из истории")).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("привет всем")
        rule.onAllNodesWithContentDescription("Отправить")[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(sent).fetchSemanticsNodes().size == 2 }
        annSocket.close()
        bobSocket.close()
    }
}

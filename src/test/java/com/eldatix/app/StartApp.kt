/*
 * Runs a first walk through the app as a printout. It seeds ann, bob, a message and a group on the
 * BackendStandIn.shared server, then launches MainActivity. From there it steps through sign-in,
 * the chat list, a chat, the groups list, a group and the profile. After each step, show prints a
 * text dump of every semantics tree on screen, so the output reads like the screen at that moment.
 */
package com.eldatix.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.data.CreateGroupRequest
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (README): MainActivity under Robolectric against the backend stand-in; signs in a
 * stand-in user and prints what the screen shows at each step. Not part of the test run.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule(MainThreadDispatcher())

    /**
     * Waits for idle first so the dump reflects the settled screen, then walks each node
     * depth-first. Each node's editable text in brackets, its texts and its content descriptions
     * are joined into one line. Clickable nodes are listed even without text, prefixed with
     * <button> (e.g. '  <button> Войти'); other nodes appear only when they carry some text.
     */
    private fun show(step: String) {
        rule.waitForIdle()
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val c = node.config
            val text = (c.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") }.orEmpty() +
                c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
            if (SemanticsActions.OnClick in c) lines += "  <button> $text".trimEnd()
            else if (text.isNotEmpty()) lines += "  $text"
            node.children.forEach(::walk)
        }
        // Every root is walked, so dialogs and popups in their own windows are printed too.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it) }
        println("== $step\n" + lines.joinToString("\n"))
    }

    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 30_000)

    @Test
    fun start() {
        val server = BackendStandIn.shared
        // Fixed names, so the steps can type 'ann' and 'secret' as a person would.
        val ann = server.addUser("ann", password = "secret")
        val bob = server.addUser("bob")
        server.sendAs(bob.username, ann.username, "Привет! Это Боб.")
        runBlocking {
            // Only the group's existence matters, so the response is not read.
            NetworkModule.api.createGroup("Bearer ${server.login(ann.username)}", CreateGroupRequest("Команда", listOf(bob.id)))
            // Clears the stored session so the launch opens on sign-in.
            SessionStore(ApplicationProvider.getApplicationContext<Context>()).clear()
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Войти")
        show("Запуск: вход")
        rule.onNodeWithText("Ник").performTextInput("ann")
        rule.onNodeWithText("Пароль").performTextInput("secret")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Диалоги")
        waitFor("Привет! Это Боб.")
        show("Вошли как ann: диалоги")
        rule.onAllNodesWithText("Привет! Это Боб.").onFirst().performClick()
        waitFor("Сообщение")
        show("Чат с bob")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Группы")
        rule.onNodeWithText("Группы").performClick()
        waitFor("Команда")
        show("Группы")
        rule.onNodeWithText("Команда").performClick()
        // The group screen is recognised by the groups list's title disappearing, since the group
        // name appears on both screens.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Группы").fetchSemanticsNodes().isEmpty() }
        show("Группа «Команда»")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Two back presses are expected to return to the chat list, where ann's name leads to the
        // profile.
        waitFor("ann")
        rule.onNodeWithText("ann").performClick()
        waitFor("Профиль")
        show("Профиль")
    }
}

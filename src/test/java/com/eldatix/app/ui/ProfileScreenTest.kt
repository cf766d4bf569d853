/*
 * Robolectric Compose tests that drive ProfileScreen against the in-process server from
 * BackendStandIn.shared and check the result on the server's own User and Session objects, not on
 * the screen. Each test instance adds its own user and logs it in, then show() composes the screen
 * with that token. The screen's requests complete on the server's threads, so each check on server
 * state first waits for a confirmation on screen or polls through waitFor.
 */
package com.eldatix.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.MainThreadDispatcher
import com.eldatix.app.data.EldatixUser
import com.eldatix.app.drainMainLooper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp") // every control of a tab on screen
class ProfileScreenTest {
    private val server = BackendStandIn.shared
    /**
     * Order Int.MIN_VALUE makes this the outermost rule, so it wraps the compose rule below it.
     */
    @get:Rule(order = Int.MIN_VALUE) val drained = drainMainLooper
    @get:Rule val rule = createComposeRule(MainThreadDispatcher())
    /**
     * The server lives for the whole JVM and user() takes the first case-insensitive name match,
     * so the nanoTime suffix keeps each test's user apart from users added by earlier tests.
     */
    private val user = server.addUser("ann${System.nanoTime()}", password = "old-pass")
    private val token = server.login(user.username)

    /** Answers the avatar picker with [picked], as the system picker would. */
    private fun show(picked: Uri? = null) {
        // Any launch through this registry is answered at once with picked, whatever contract or
        // input is used; with the default null, the screen receives a null result.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, picked)
                }
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                // The token from the login above authenticates every request the screen makes.
                ProfileScreen(token, EldatixUser(user.id, user.username, "human", 1), {}, {})
            }
        }
    }

    /**
     * Clearing first makes a second call on the same field replace its text rather than append to
     * it.
     */
    private fun type(label: String, text: String) =
        rule.onNodeWithText(label).apply { performTextClearance(); performTextInput(text) }

    private fun waitFor(what: () -> Boolean) = rule.waitUntil(30_000, what)

    @Test
    fun profileTabSavesNameBioAndAvatar() {
        val photo = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        show(Uri.fromFile(photo))
        type("Имя профиля", "Анна")
        // After the field is cleared, 141 characters must leave the counter at 0/140, so the
        // over-long text is expected to be refused whole.
        type("О себе (до 140 символов)", "x".repeat(141))
        rule.onNodeWithText("0/140").assertExists()
        type("О себе (до 140 символов)", "привет")
        rule.onNodeWithText("Сохранить").performClick()
        // Saving is checked on the server's user only after the confirmation appears; reading it
        // earlier could see the old values.
        rule.waitUntilAtLeastOneExists(hasText("Сохранено ✓"), 30_000)
        assertEquals("Анна" to "привет", user.displayName to user.bio)

        // The click launches the picker, and the fake registry returns the file URI. The three
        // bytes must then reach the server, which stores the upload under the path it also sets as
        // avatarUrl.
        rule.onNodeWithText("Сменить аватар").performClick()
        waitFor { user.avatarUrl != null }
        assertEquals(listOf<Byte>(1, 2, 3), server.uploads.getValue(user.avatarUrl!!).bytes.toList())
    }

    @Test
    fun passwordChangeChecksTheConfirmationAndTheCurrentPassword() {
        show()
        rule.onNodeWithText("Безопасность").performClick()
        type("Текущий пароль", "wrong")
        type("Новый пароль", "new-pass")
        type("Повторите пароль", "other")
        rule.onNodeWithText("Сменить пароль").performClick()
        // This is asserted straight after the click with no wait, so the mismatch is expected to
        // be caught on the screen before any request is sent.
        rule.onNodeWithText("Пароли не совпадают").assertExists()

        type("Повторите пароль", "new-pass")
        rule.onNodeWithText("Сменить пароль").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Неверный текущий пароль"), 30_000)
        // The failed attempt must leave the stored password unchanged.
        assertEquals("old-pass", user.password)

        type("Текущий пароль", "old-pass")
        rule.onNodeWithText("Сменить пароль").performClick()
        waitFor { user.password == "new-pass" }
    }

    @Test
    fun revokingASessionEndsItOnTheServer() {
        // A second login gives the user two sessions, so the screen lists two buttons.
        server.login(user.username)
        show()
        rule.onNodeWithText("Безопасность").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Завершить").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Завершить")[1].performClick()
        // Ending one session must leave exactly one for this user on the server, and then one
        // button on screen.
        waitFor { server.sessions.count { it.userId == user.id } == 1 }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Завершить").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun privacyChoicesAreSavedOnTheServer() {
        user.phoneVisible = "contacts"
        show()
        rule.onNodeWithText("Приватность").performClick()
        val radios = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))
        // Waiting until radios[1] is selected shows the stored "contacts" value has loaded, so the
        // clicks below are not undone by a late load.
        rule.waitUntil(30_000) { radios[1].fetchSemanticsNode().config.getOrNull(SemanticsProperties.Selected) == true }
        radios[2].performClick() // phone: Все
        radios[4].performClick() // messages: Контакты
        rule.onNodeWithText("Сохранить").performClick()
        waitFor { user.phoneVisible == "everyone" && user.canMessage == "contacts" }
    }
}

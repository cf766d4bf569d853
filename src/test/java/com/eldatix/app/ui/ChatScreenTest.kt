package com.eldatix.app.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import backend.BackendStandIn
import com.eldatix.app.MainThreadDispatcher
import com.eldatix.app.await
import com.eldatix.app.data.ChatCache
import com.eldatix.app.data.Conversation
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.Outbox
import com.eldatix.app.drainMainLooper
import com.eldatix.app.ofType
import com.eldatix.app.recorded
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/** The chat screen as EldatixAppChatEntry shows it, against the stand-in: Ann on screen, her peers on sockets. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val server = BackendStandIn.shared

    @get:Rule(order = Int.MIN_VALUE)
    val drained = drainMainLooper

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(MainThreadDispatcher())
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Composition guard flipped by reopen(); false removes the screen from the tree.
     */
    private val shown = mutableStateOf(true)

    private fun user(name: String) = server.addUser(name + System.nanoTime())

    /**
     * Each socket gets the outbox for its token, connects, and is returned only after it reports
     * connected within 20 s.
     */
    private fun connect(token: String) = EldatixSocket(NetworkModule.okHttp, token, Outbox(context, token))
        .also { it.connect() }.also { s -> await(20_000, "connection") { s.connected.value } }

    private fun socketOf(u: BackendStandIn.User) = connect(server.login(u.username))

    private fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs, condition)

    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * True when one node's text includes every given string, as a bubble showing its text with a
     * status or edit mark does.
     */
    private fun bubble(vararg texts: String) =
        rule.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()

    /** The icon buttons carry no labels; counted from the end of the tree they are
     *  ..., attach, mic, speech, send, back, call, listen, read-aloud. */
    private fun button(fromEnd: Int) =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            .let { it[it.fetchSemanticsNodes().size - 1 - fromEnd] }

    private fun menu(bubbleText: String, item: String) {
        // Long-presses the bubble to open its menu, then taps the item by its text.
        rule.onNodeWithText(bubbleText).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
    }

    /** Opens [me]'s chat with [peer] as the app does; `shown` closes and reopens it. */
    private fun openChat(me: BackendStandIn.User, peer: BackendStandIn.User, lastSeen: String? = null) {
        // Logs in and connects before composing, so the screen starts with a live socket. lastSeen
        // lets a test seed the peer's last-seen time.
        val token = server.login(me.username)
        val socket = connect(token)
        val conversation = Conversation(peer.id, peer.username, null, null, peer.type, null, null, 0, lastSeen)
        rule.setContent { if (shown.value) ChatScreen(token, me.id, conversation, socket, onBack = {}) }
    }

    /**
     * waitForIdle after each flip makes the screen actually leave composition and return, so
     * anything it shows afterwards comes from saved state.
     */
    private fun reopen() {
        shown.value = false
        rule.waitForIdle()
        shown.value = true
        rule.waitForIdle()
    }

    /** Answers the activity the screen started for a result, as the picker or recognizer would. */
    private fun answer(action: String, data: Intent) {
        // Takes the next activity started for a result, checks its action, and feeds RESULT_OK
        // with the data back under that request code on the UI thread.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(action, asked.intent.action)
        rule.runOnUiThread { rule.activity.activityResultRegistry.dispatchResult(asked.requestCode, Activity.RESULT_OK, data) }
    }

    @Test
    fun openingPagesOlderHistoryAtTheTopMarksTheChatReadAndReopensWhereTheReaderLeft() {
        val ann = user("ann")
        val bob = user("bob")
        // 75 messages from Bob, enough that reaching the oldest requires loading older pages.
        val sent = (1..75).map { server.sendAs(bob.username, ann.username, "msg $it") }
        openChat(ann, bob)
        until { shows("msg 75") }
        // Opening the chat marks every message Bob sent as read on the server.
        until { sent.all { it.readAt != null } }
        val list = rule.onNode(hasScrollAction())
        // Older pages come in while the list is held at its top, until the oldest message is the
        // anchor. The step down and back makes a scroll after the last page: under the test rule the
        // page may land between a layout and the anchor it saves.
        until(30_000) {
            list.performScrollToIndex(1)
            list.performScrollToIndex(0)
            // Message ids in the app are the server's id with an m prefix.
            ChatCache(context).loadScrollAnchor(bob.id)?.messageId == "m${sent[0].id}"
        }
        // At the top, the saved anchor records that the list is not at the bottom.
        assertFalse(ChatCache(context).loadScrollAnchor(bob.id)!!.atBottom)

        // After reopening, the list starts at the saved anchor: msg 1 is displayed and msg 75 is
        // not composed.
        reopen()
        rule.onNodeWithText("msg 1").assertIsDisplayed()
        assertFalse(shows("msg 75"))
    }

    @Test
    fun speechFillsTheInputAndTheSentMessageReachesThePeerItsBubbleTurningDelivered() {
        val ann = user("ann")
        val bob = user("bob")
        val bobEvents = socketOf(bob).recorded()
        openChat(ann, bob)
        button(SPEECH).performClick()
        // Two recognizer results are offered; only the first fills the input.
        answer(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("привет", "привет!")))
        rule.onNode(hasSetTextAction()).assert(hasText("привет"))

        // With confirmations off, Bob still receives the message but Ann's side gets no
        // acknowledgement. Her bubble moves from pending to the retry notice.
        server.confirmMessages = false
        try {
            button(SEND).performClick()
            until { bobEvents.ofType("message").any { it.text == "привет" && it.from_id == ann.id } }
            // Checked right after Bob received it: the bubble still shows the pending clock.
            assertTrue(bubble("привет", "⏳"))
            until(30_000) { bubble("привет", "не доставлено · повторяю…") }
        } finally {
            server.confirmMessages = true
        }
        // Once confirmations resume, the retried message is acknowledged and shows the double
        // tick.
        until(30_000) { bubble("привет", "✓✓") }
    }

    @Test
    fun swipeReplyCopyEditAndDeleteReachThePeer() {
        val ann = user("ann")
        val bob = user("bob")
        val bobEvents = socketOf(bob).recorded()
        openChat(ann, bob)
        val question = server.sendAs(bob.username, ann.username, "вопрос")
        until { shows("вопрос") }
        // A 200 px swipe to the right on Bob's bubble starts a reply quoting it.
        rule.onNodeWithText("вопрос").performTouchInput { swipe(centerLeft, centerLeft + Offset(200f, 0f)) }
        until { shows("Ответ: вопрос") }
        rule.onNode(hasSetTextAction()).performTextInput("ответ")
        button(SEND).performClick()
        // The reply carries the quoted message's id with the m prefix.
        until { bobEvents.ofType("message").any { it.text == "ответ" && it.reply_to_id == "m${question.id}" } }
        until { bubble("вопрос", "ответ", "✓✓") }

        menu("ответ", "Copy")
        // Copy must put the bubble's text on the system clipboard.
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("ответ", clip.getItemAt(0).text.toString())
        menu("ответ", "Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("ответ!")
        button(SEND).performClick()
        until { bobEvents.ofType("edit").any { it.text == "ответ!" } }
        // The edited bubble shows the new text with the edited mark.
        assertTrue(bubble("ответ!", "ред."))
        menu("ответ!", "Delete")
        // The edit event gives the id of Ann's reply, which the delete event must carry.
        val id = bobEvents.ofType("edit").single().message_id
        until { bobEvents.ofType("delete").any { it.message_id == id } }
        assertFalse(shows("ответ!"))
    }

    @Test
    fun peerPresenceTypingReadTicksEditsAndDeletesShowLive() {
        val ann = user("ann")
        val bob = user("bob")
        val carl = user("carl")
        openChat(ann, bob)
        rule.onNode(hasSetTextAction()).performTextInput("до встречи")
        button(SEND).performClick()
        until { bubble("до встречи", "✓") }
        // Carl's read receipt is not Bob's: it reaches Ann's socket before Bob comes online.
        val annEvents = socketOf(ann).recorded()
        socketOf(carl).sendRead(ann.id)
        // Waiting on Ann's second socket makes sure Carl's read was delivered before the single
        // tick is checked again.
        await(what = "Carl's read") { annEvents.ofType("read").any { it.by == carl.id } }
        val bobSocket = socketOf(bob)
        until { shows("в сети") }
        assertTrue(bubble("до встречи", "✓"))
        // Bob's read while he types shows at once, not after the three seconds of "typing…".
        bobSocket.sendTyping(ann.username)
        until { shows("печатает…") }
        bobSocket.sendRead(ann.id)
        until { bubble("до встречи", "✓✓") }
        // Typing is still shown after the ticks changed, so the read did not wait for typing to
        // end.
        assertTrue(shows("печатает…"))
        // Typing lapses on its own within the wait, with no further typing events.
        until(10_000) { !shows("печатает…") }
        bobSocket.sendMessage(ann.username, "раз")
        until { shows("раз") }
        // The id of Bob's last message, in the app's prefixed form.
        val id = "m" + server.messages.last { it.fromId == bob.id }.id
        bobSocket.sendEdit(id, "два")
        until { bubble("два", "ред.") }
        bobSocket.sendDelete(id)
        until { !shows("два") }
    }

    @Test
    fun thePeersLastSeenShowsWhenTheChatOpensAndWhenHeGoesOffline() {
        val ann = user("ann")
        val bob = user("bob")
        // Five minutes ago gives the minute-based wording; once Bob's socket closes, the header
        // switches to the just-now wording.
        openChat(ann, bob, lastSeen = Instant.now().minusSeconds(300).toString())
        until { shows("был(а) 5 мин назад") }
        val bobSocket = socketOf(bob)
        until { shows("в сети") }
        bobSocket.close()
        until { shows("был(а) только что") }
    }

    @Test
    fun forwardSendsTheTextToAnotherConversationFromTheServersList() {
        val ann = user("ann")
        val bob = user("bob")
        val carl = user("carl")
        server.sendAs(carl.username, ann.username, "привет от Карла")
        val carlEvents = socketOf(carl).recorded()
        openChat(ann, bob)
        server.sendAs(bob.username, ann.username, "новость")
        until { shows("новость") }
        // Forward opens a picker filled from the server's conversation list. Carl appears only
        // because he wrote to Ann earlier.
        menu("новость", "Forward")
        until { shows("@${carl.username}") }
        rule.onNodeWithText("@${carl.username}").performClick()
        until { carlEvents.ofType("message").any { it.text == "новость" && it.from_id == ann.id } }
        // Picking a target closes the forward dialog.
        assertFalse(shows("Переслать"))
    }

    @Test
    fun aPickedFileIsUploadedSentToThePeerAndOpenedFromItsBubble() {
        val ann = user("ann")
        val bob = user("bob")
        val bobEvents = socketOf(bob).recorded()
        openChat(ann, bob)
        val uri = Uri.parse("content://com.example.files/report")
        val bytes = "отчёт".toByteArray()
        // The shadow content resolver serves these bytes for the picked uri.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        button(ATTACH).performClick()
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(uri))
        until { bobEvents.ofType("message").any { it.attachment_url != null } }
        val got = bobEvents.ofType("message").single()
        assertEquals("file", got.attachment_type)
        // The server keeps the uploaded bytes under the url that the message carries.
        assertTrue(server.uploads.getValue(got.attachment_url!!).bytes.contentEquals(bytes))

        until { shows("📎", substring = true) }
        rule.onNodeWithText("📎", substring = true).performClick()
        // Drains every started activity and looks for a view of the attachment's absolute url.
        val started = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.dataString == server.baseHttp + got.attachment_url })
    }

    @Test
    fun readAloudTogglePersistsAndRepliesAreSpokenWhenOnOrAskedFor() {
        val ann = user("ann")
        val bob = user("bob")
        openChat(ann, bob)
        // The shadow engine reports ready only when the test calls its init listener with SUCCESS
        // on the UI thread.
        fun engineReady() = ShadowTextToSpeech.getLastTextToSpeechInstance().also { tts ->
            rule.runOnUiThread { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }
        }
        var tts = engineReady()
        server.sendAs(bob.username, ann.username, "тихо")
        // With read-aloud off, only the message flagged for speech is spoken, and its audio hint
        // plays the ack tone.
        server.sendAs(bob.username, ann.username, "вслух", tts = true, audioHint = "task_done")
        until { shows("вслух") }
        assertEquals(listOf("вслух"), shadowOf(tts).spokenTextList)
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().last().type())

        // Turning read-aloud on is saved in the cache, survives reopening, and afterwards a plain
        // reply is spoken too.
        button(READ_ALOUD).performClick()
        assertTrue(ChatCache(context).loadSpeakEnabled())
        reopen()
        // Reopening creates a new engine, which must be readied again.
        tts = engineReady()
        server.sendAs(bob.username, ann.username, "ответ")
        until { shadowOf(tts).lastSpokenText == "ответ" }
    }

    @Test
    @Config(shadows = [RecordingShadow::class])
    fun theMicRecordsAVoiceMessageSendsItAsAudioAndItPlays() {
        val ann = user("ann")
        val bob = user("bob")
        val bobEvents = socketOf(bob).recorded()
        openChat(ann, bob)
        val mic = rule.onNodeWithContentDescription("Голосовое сообщение")
        // The first tap starts recording and the second stops it. The shadow below leaves three
        // bytes, which are uploaded and sent as audio.
        mic.performClick()
        mic.performClick()
        until { bobEvents.ofType("message").any { it.attachment_type == "audio" } }
        val url = bobEvents.ofType("message").single().attachment_url!!
        assertTrue(server.uploads.getValue(url).bytes.contentEquals(byteArrayOf(1, 2, 3)))

        val players = mutableListOf<MediaPlayer>()
        // The clip takes five seconds to buffer: the tap does not hold the UI thread for them.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 5000) }
        // Records every player the screen creates, so the count below shows how many play attempts
        // built a new one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        until { shows("Голосовое сообщение") }
        val play = rule.onNode(hasClickAction() and hasAnySibling(hasText("Голосовое сообщение")), useUnmergedTree = true)
        val tapped = SystemClock.uptimeMillis()
        play.performClick()
        // The click returned before the five-second preparation, so it did not block.
        assertTrue(SystemClock.uptimeMillis() - tapped < 5000)
        // Advancing the main looper by five seconds completes preparation, after which the single
        // player must be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(players.single().isPlaying)

        // A stream that fails to load gives the play button back.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, -1) }
        // Two taps bring a second player into being, and its load error must restore the button,
        // so the following tap builds a third.
        play.performClick()
        play.performClick()
        rule.runOnUiThread { shadowOf(players[1]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO) }
        play.performClick()
        assertEquals(3, players.size)
    }

    /** Robolectric's recorder writes no file; this one leaves a short clip where the app asked for it. */
    @Implements(MediaRecorder::class)
    class RecordingShadow : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            super.stop()
            File(outputPath).writeBytes(byteArrayOf(1, 2, 3))
        }
    }

    /**
     * Positions counted from the end, following the order in button()'s comment: read-aloud 0,
     * send 4, speech 5, attach 7; the mic is found by its content description instead.
     */
    private companion object {
        const val READ_ALOUD = 0
        const val SEND = 4
        const val SPEECH = 5
        const val ATTACH = 7
    }
}

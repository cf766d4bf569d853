/*
 * Checks how ChatCache trims a peer's saved messages around the stored scroll anchor, how it falls
 * back to the newest messages, and how it patches one conversation. Each test writes through a
 * single cache and reads back through it.
 */
package com.eldatix.app.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatCacheTest {
    /**
     * One cache over the Robolectric application context. Peers are plain string keys, so each
     * check uses its own peer or overwrites the earlier save for it.
     */
    private val cache = ChatCache(ApplicationProvider.getApplicationContext())
    /**
     * A hundred messages m0 to m99 from one sender, so each id's number is also its index in the
     * list.
     */
    private val list = (0 until 100).map { Message(id = "m$it", from_id = "a", text = "t$it") }

    private fun savedIds(peer: String) = cache.loadMessages(peer).map { it.id }

    @Test
    fun savesTwentyEachSideOfTheAnchorClippedAtTheEdges() {
        // The anchor is at index 50 and not at the bottom, so 50-20=30 through 50+20=70 is kept,
        // which is 41 ids.
        cache.saveScrollAnchor("p", "m50", 0, atBottom = false)
        cache.saveMessages("p", list)
        assertEquals((30..70).map { "m$it" }, savedIds("p"))

        // For anchor m5 the lower bound clips to index 0 while the upper bound stays at 5+20=25.
        cache.saveScrollAnchor("p", "m5", 0, atBottom = false)
        cache.saveMessages("p", list)
        assertEquals((0..25).map { "m$it" }, savedIds("p"))
    }

    @Test
    fun fallsBackToTheNewestWindowAndDropsPendingMessages() {
        // With no usable anchor, the last 20 entries (indices 80 to 99) are kept.
        val newest = (80..99).map { "m$it" }
        cache.saveMessages("none", list)
        assertEquals(newest, savedIds("none"))

        cache.saveScrollAnchor("bottom", "m50", 0, atBottom = true)
        cache.saveMessages("bottom", list)
        assertEquals(newest, savedIds("bottom"))

        cache.saveScrollAnchor("gone", "x", 0, atBottom = false)
        cache.saveMessages("gone", list)
        assertEquals(newest, savedIds("gone"))

        // Only the final message is pending. It is dropped, and the window is not widened to
        // refill the gap, so 19 ids remain, ending at m98.
        cache.saveMessages("pending", list.mapIndexed { i, m -> if (i == 99) m.copy(pending = true) else m })
        assertEquals((80..98).map { "m$it" }, savedIds("pending"))
    }

    @Test
    fun patchConversationChangesOnlyAKnownPeer() {
        val c = Conversation("p", "ann", null, null, "human", "old", "t0", 3)
        cache.saveConversations(listOf(c))
        cache.patchConversation("p", lastText = "new", unread = 0)
        assertEquals(listOf(c.copy(last_text = "new", unread_count = 0)), cache.loadConversations())

        // An unknown peer id leaves the saved list as it was and adds no row.
        cache.patchConversation("stranger", lastText = "x")
        assertEquals(listOf(c.copy(last_text = "new", unread_count = 0)), cache.loadConversations())
    }
}

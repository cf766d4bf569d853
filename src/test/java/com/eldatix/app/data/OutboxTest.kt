/*
 * Checks that Outbox keeps one queued item per client id and that queues persist per token across
 * instances. A repeated client id replaces the earlier item and moves to the end.
 */
package com.eldatix.app.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun keepsOneEntryPerClientIdAndOneQueuePerToken() {
        val outbox = Outbox(context, "token-a")
        outbox.add(OutItem("c1", "ann", "first"))
        outbox.add(OutItem("c2", "ann", "second"))
        // Re-adding c1 replaces its text and places it after c2.
        outbox.add(OutItem("c1", "ann", "first again"))
        assertEquals(listOf("second", "first again"), outbox.all().map { it.text })

        outbox.remove("c2")
        assertEquals(listOf("c1"), outbox.all().map { it.clientId })
        // A fresh instance under another token sees none of token-a's items, while a new token-a
        // instance still finds c1.
        assertEquals(emptyList<OutItem>(), Outbox(context, "token-b").all())
        assertEquals(listOf("c1"), Outbox(context, "token-a").all().map { it.clientId })
    }
}

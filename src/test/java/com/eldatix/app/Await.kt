package com.eldatix.app

import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.WsIncoming
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun await(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}

/** Everything [socket] receives from now on. */
fun EldatixSocket.recorded(): MutableList<WsIncoming> =
    Collections.synchronizedList(mutableListOf<WsIncoming>()).also { events ->
        CoroutineScope(Dispatchers.IO).launch { incoming.collect { events += it } }
    }

fun List<WsIncoming>.ofType(type: String) = synchronized(this) { filter { it.type == type } }

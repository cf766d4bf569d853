package com.eldatix.app

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.WsIncoming
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.junit.Assert.assertTrue
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun await(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}

/**
 * Waits for [condition] while the main looper runs and the rule's clock moves, as the screens'
 * coroutines and their delays need; plain waitUntil runs neither the looper nor, between frames, the
 * coroutines posted to it.
 */
fun ComposeTestRule.untilOnMainLooper(what: String, condition: () -> Boolean) = try {
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
} catch (e: Throwable) {
    throw AssertionError("timed out waiting for $what", e)
}

/**
 * The Compose rules' effect dispatcher: a screen's coroutine resumed on another thread (an OkHttp reply,
 * a socket event, DataStore, Dispatchers.IO, CallManager's state) goes on on the main looper, as on a
 * device. The rules' default dispatcher is unconfined: it goes on on the resuming thread, so state
 * writes, recomposition and semantics would run on two threads at once. TestDispatcher's constructor
 * is internal to Kotlin callers, hence the suppression (Java cannot override its mangled members).
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class MainThreadDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // On the main thread only yield() dispatches, and the rule's runTest yields before the test body.
        if (!isDispatchNeeded(context)) return block.run()
        // Runs once, when the test next lets the main looper run or the rule's clock moves a frame.
        val once = AtomicBoolean()
        val run = Runnable { if (once.compareAndSet(false, true)) block.run() }
        Handler(Looper.getMainLooper()).post(run)
        invokeOnTimeout(0, run, context)
    }
}

/**
 * Runs what the main looper still holds when a test ends; a test class puts it outside its Compose
 * rule (`@get:Rule(order = Int.MIN_VALUE)`). Robolectric empties the queue before the next test, and
 * a dispatch of Compose's own main dispatcher lost there (the global snapshot's apply pump) never
 * comes again, so no later screen would get idle.
 */
val drainMainLooper = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
    }
}

/** Everything [socket] receives from now on. */
fun EldatixSocket.recorded(): MutableList<WsIncoming> =
    Collections.synchronizedList(mutableListOf<WsIncoming>()).also { events ->
        CoroutineScope(Dispatchers.IO).launch { incoming.collect { events += it } }
    }

fun List<WsIncoming>.ofType(type: String) = synchronized(this) { filter { it.type == type } }

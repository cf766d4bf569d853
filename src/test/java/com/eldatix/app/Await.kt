package com.eldatix.app

import android.os.Handler
import android.os.Looper
import com.eldatix.app.data.EldatixSocket
import com.eldatix.app.data.NetworkModule
import com.eldatix.app.data.WsIncoming
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import okhttp3.Request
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

/**
 * Between [start] and [stop] the app's REST calls run on the main looper, so that the screens'
 * effects resume on the main thread as on a device; the Compose rule's dispatcher would resume them
 * on OkHttp's threads, where two state writes can overwrite each other. The socket's own call stays
 * on OkHttp's threads. A test that blocks the main thread on a REST call makes it before [start].
 */
class RestOnMainThread {
    private val calls = NetworkModule.okHttp.dispatcher
    private val pool = calls.executorService
    private val poolField = calls.javaClass.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }

    fun start() {
        val main = Handler(Looper.getMainLooper())
        poolField.set(calls, Proxy.newProxyInstance(pool.javaClass.classLoader, arrayOf(ExecutorService::class.java)) { _, m, args ->
            val call = args?.firstOrNull()
            val path = runCatching { (call!!.javaClass.getMethod("getRequest").invoke(call) as Request).url.encodedPath }.getOrNull()
            if (m.name == "execute" && path != "/ws") main.post(call as Runnable) else m.invoke(pool, *(args ?: emptyArray()))
        })
    }

    fun stop() = poolField.set(calls, pool)
}

/** The socket hands its events to its collectors on the main thread, as a screen's effects get them on a device. */
fun EldatixSocket.deliveringOnMainThread() = apply {
    EldatixSocket::class.java.getDeclaredField("incoming").apply { isAccessible = true }
        .set(this, incoming.shareIn(CoroutineScope(Dispatchers.Main), SharingStarted.Eagerly))
}

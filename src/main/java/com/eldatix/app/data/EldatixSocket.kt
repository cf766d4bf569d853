package com.eldatix.app.data

import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Realtime WebSocket transport (OkHttp).
 *
 * RELIABLE SEND: every outgoing message is tagged with a clientId. It lives
 * in [outbox] until the server confirms via message_sent; it is
 * re-sent on every reconnect. If the server never confirms within [STUCK_AFTER_MS]
 * the clientId is flagged STUCK so the UI can surface it.
 */
class EldatixSocket(
    private val client: OkHttpClient,
    private val token: String,
    private val outbox: Outbox? = null
) {
    private val gson = Gson()
    private var ws: WebSocket? = null
    private var reconnectJob: Job? = null
    private var retryJob: Job? = null
    private var closedByUser = false

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var retryDelayMs = 1_000L

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    private val _incoming = MutableSharedFlow<WsIncoming>(extraBufferCapacity = 64)
    val incoming: SharedFlow<WsIncoming> = _incoming

    /** clientIds that never got server confirmation within the stuck window. */
    private val _stuck = MutableStateFlow<Set<String>>(emptySet())
    val stuck: StateFlow<Set<String>> = _stuck

    /** clientId -> last transmit attempt ms, to throttle background retries. */
    private val lastAttempt = ConcurrentHashMap<String, Long>()

    /** Unresolved outgoing items for a peer so the UI can render queued bubbles. */
    fun queuedFor(to: String): List<OutItem> =
        outbox?.all()?.filter { it.to == to }.orEmpty()

    /** Transmit one stored outgoing item over the live socket (no-op if down). */
    private fun transmit(item: OutItem): Boolean {
        // Stamped before the send so that a failed attempt also counts toward the retry gap and is
        // not repeated on the next 3 s tick.
        lastAttempt[item.clientId] = System.currentTimeMillis()
        // False when the socket is null or OkHttp refuses the frame; the item stays in the outbox
        // either way until message_sent arrives.
        return ws?.send(
            gson.toJson(
                WsOutgoingMessage(
                    to = item.to,
                    text = item.text,
                    reply_to_id = item.replyToId,
                    attachment_url = item.attachmentUrl,
                    attachment_type = item.attachmentType,
                    attachment_name = item.attachmentName,
                    client_id = item.clientId
                )
            )
        ) ?: false
    }

    /** Re-send every unresolved queued message (called on each open). */
    private fun flushOutbox() {
        // Ignores lastAttempt, so every unconfirmed item is sent again on each open even if it was
        // just tried; the server sees the same clientId more than once.
        outbox?.all()?.forEach { transmit(it) }
    }

    /** Background retry with age-based backoff + stuck detection. */
    private fun startRetryLoop() {
        // Only one retry loop at a time; repeated connect() calls reuse the running one.
        if (outbox == null || retryJob?.isActive == true) return
        retryJob = scope.launch {
            while (isActive) {
                delay(3_000)
                val now = System.currentTimeMillis()
                val items = outbox.all()
                // Mark anything unresolved past the stuck window.
                _stuck.value = items.filter { now - it.createdAt > STUCK_AFTER_MS }
                    .map { it.clientId }.toSet()
                // While disconnected, no retries go out; onOpen flushes the whole outbox on
                // reconnect instead.
                if (_connected.value) {
                    for (item in items) {
                        val age = now - item.createdAt
                        // Backoff: try often early, stretch out as it ages (3s -> 30s).
                        val gap = (age / 4).coerceIn(3_000, 30_000)
                        val lastTry = lastAttempt[item.clientId] ?: 0L
                        if (now - lastTry >= gap) transmit(item)
                    }
                }
            }
        }
    }

    fun connect() {
        closedByUser = false
        openSocket()
        startRetryLoop()
    }

    private fun openSocket() {
        // The token is passed as a query parameter on the WebSocket URL.
        val url = EldatixConfig.BASE_WS + "?token=" + token
        val request = Request.Builder().url(url).build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _connected.value = true
                // Reconnect backoff only resets after a successful open, so consecutive failures
                // keep doubling.
                retryDelayMs = 1_000L
                // Re-send anything the server hasn't confirmed yet.
                flushOutbox()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { gson.fromJson(text, WsIncoming::class.java) }.getOrNull()
                if (msg != null) {
                    // A send reached the server -> drop it from the outbox + stuck set.
                    if (msg.type == "message_sent") {
                        // A message_sent without a client_id clears nothing here but is still
                        // emitted below.
                        msg.client_id?.let {
                            outbox?.remove(it)
                            lastAttempt.remove(it)
                            _stuck.value = _stuck.value - it
                        }
                    }
                    // tryEmit drops the message when the 64-slot buffer is full and a collector is
                    // slow; with no collector it is simply discarded.
                    _incoming.tryEmit(msg)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                _connected.value = false
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                _connected.value = false
                scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        if (closedByUser) return
        // onClosed and onFailure can both call this; cancelling keeps a single pending reconnect.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(retryDelayMs)
            // Doubling happens after the wait, so waits go 1, 2, 4, 8, 16, 30, 30... seconds.
            retryDelayMs = (retryDelayMs * 2).coerceAtMost(30_000L)
            // Rechecked after the delay because close() may have been called while waiting.
            if (!closedByUser) openSocket()
        }
    }

    /** Store-then-send. Returns the clientId so the VM can key the bubble. */
    fun sendMessage(
        to: String,
        text: String,
        replyToId: String? = null,
        attachmentUrl: String? = null,
        attachmentType: String? = null,
        attachmentName: String? = null,
        clientId: String = UUID.randomUUID().toString()
    ): String {
        val item = OutItem(clientId, to, text, replyToId, attachmentUrl, attachmentType, attachmentName)
        // Stored before the send attempt so the message survives a failed or dropped transmit;
        // with no outbox there is no retry at all.
        outbox?.add(item)
        transmit(item) // best-effort immediate attempt; retry loop covers failure.
        return clientId
    }

    fun sendGroupMessage(groupId: String, text: String) {
        // Fire-and-forget: if the socket is down the frame is silently lost, unlike sendMessage.
        ws?.send(gson.toJson(WsOutgoingGroupMessage(group_id = groupId, text = text)))
    }
    fun sendRead(peer: String) {
        ws?.send(gson.toJson(WsOutgoingRead(peer = peer)))
    }

    /** Acknowledges a received message. */
    fun ack(messageId: String) {
        ws?.send(gson.toJson(WsOutgoingAck(message_id = messageId)))
    }

    fun sendTyping(to: String) {
        ws?.send(gson.toJson(WsOutgoingTyping(to = to)))
    }

    fun sendEdit(messageId: String, text: String) {
        ws?.send(gson.toJson(WsOutgoingEdit(message_id = messageId, text = text)))
    }

    fun sendDelete(messageId: String) {
        ws?.send(gson.toJson(WsOutgoingDelete(message_id = messageId)))
    }

    fun sendCallInitiate(to: String, mode: String? = null) {
        ws?.send(gson.toJson(WsOutgoingCallInitiate(to = to, mode = mode)))
    }
    fun sendCallAccept(callId: String) {
        ws?.send(gson.toJson(WsOutgoingCallAccept(call_id = callId)))
    }
    fun sendCallReject(callId: String) {
        ws?.send(gson.toJson(WsOutgoingCallReject(call_id = callId)))
    }
    fun sendCallEnd(callId: String) {
        ws?.send(gson.toJson(WsOutgoingCallEnd(call_id = callId)))
    }

    /** Starts a conference with the given agents. */
    fun sendConfCreate(agents: List<String>) {
        ws?.send(gson.toJson(WsOutgoingConfCreate(agents = agents)))
    }
    fun sendConfEnd(confId: String) {
        ws?.send(gson.toJson(WsOutgoingConfEnd(conf_id = confId)))
    }

    fun sendWebrtcOffer(callId: String, sdp: String) {
        ws?.send(gson.toJson(WsOutgoingWebrtcOffer(call_id = callId, sdp = sdp)))
    }
    fun sendWebrtcAnswer(callId: String, sdp: String) {
        ws?.send(gson.toJson(WsOutgoingWebrtcAnswer(call_id = callId, sdp = sdp)))
    }
    fun sendIceCandidate(callId: String, candidate: IceCandidateDto) {
        ws?.send(gson.toJson(WsOutgoingIceCandidate(call_id = callId, candidate = candidate)))
    }

    fun close() {
        // Set first so any onClosed/onFailure triggered by the close below does not schedule a
        // reconnect.
        closedByUser = true
        retryJob?.cancel()
        reconnectJob?.cancel()
        ws?.close(1000, "bye")
        ws = null
    }

    private companion object {
        /** A message unresolved this long is surfaced as STUCK. */
        const val STUCK_AFTER_MS = 12_000L
    }
}

/*
 * STAND-IN for the Eldatix server, which cannot be had here (see README, "stubs/"). A small
 * working replacement built on okhttp3 mockwebserver: every REST call of data/EldatixApi.kt and
 * the live socket protocol that data/EldatixSocket.kt sends and WsIncoming reads, with users,
 * sessions, messages, groups and uploads kept in memory. Tests start it in-process
 * ([BackendStandIn.shared]); `main` runs it on its own (README).
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class BackendStandIn {
    class User(
        val id: String, var username: String, var password: String, val phone: String,
        val type: String, val referralCode: String,
    ) {
        var displayName: String? = null
        var bio: String? = null
        var avatarUrl: String? = null
        var phoneVisible = "nobody"
        var canMessage = "everyone"
        var lastSeen: String? = null
        val fcmTokens = mutableSetOf<String>()
    }

    class Session(val id: String, val userId: String, val token: String, val createdAt: String)

    class Msg(
        val id: Long, val fromId: String, val toId: String, var text: String, val createdAt: String,
        val replyToId: String?, val attachmentUrl: String?, val attachmentType: String?,
        val attachmentName: String?, val clientId: String?,
    ) {
        var readAt: String? = null
        var delivered = false
        /** The recipient's app acknowledged it. */
        var acked = false
        var editedAt: String? = null
        var deleted = false
        var tts: Boolean? = null
        var audioHint: String? = null
    }

    class Flags(var pinned: Boolean = false, var muted: Boolean = false, var clearedUpTo: Long = 0)
    class Group(val id: String, val name: String, val members: MutableList<String>)
    class GroupMsg(val id: Long, val groupId: String, val fromId: String, val text: String, val createdAt: String)
    class Upload(val bytes: ByteArray, val contentType: String)
    class Release(val version: String, val notes: String?, val apk: ByteArray)
    /** A call from [from] to [to]; a conference's media leg has [confId] and no [to] (the server answers). */
    class Call(val id: String, val from: User, val to: User?, val mode: String? = null, val confId: String? = null)

    private val gson = Gson()
    private val ids = AtomicLong()
    private var lastTime = Instant.EPOCH
    val server = MockWebServer()
    // Tests read these while the server's threads write them, hence the concurrent collections.
    val users = CopyOnWriteArrayList<User>()
    val sessions = CopyOnWriteArrayList<Session>()
    val messages = CopyOnWriteArrayList<Msg>()
    val groups = CopyOnWriteArrayList<Group>()
    val groupMessages = CopyOnWriteArrayList<GroupMsg>()
    val uploads = ConcurrentHashMap<String, Upload>()
    val calls = CopyOnWriteArrayList<Call>()
    private val flags = mutableMapOf<Pair<String, String>, Flags>()
    private val conns = mutableListOf<Conn>()
    var release: Release? = null
    /** While false, socket upgrades are refused (the server looks unreachable to the app). */
    @Volatile var acceptSockets = true
    /** While false, messages are stored and relayed but message_sent is not sent. */
    @Volatile var confirmMessages = true

    val baseHttp: String get() = server.url("/").toString().removeSuffix("/")
    val baseWs: String get() = baseHttp.replaceFirst("http", "ws") + "/ws"

    fun start(port: Int = 0): BackendStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@BackendStandIn) { route(request) }
        }
        server.start(port)
        return this
    }

    private fun nextId() = ids.incrementAndGet()

    /** Strictly increasing ISO-8601 times, so created_at orders messages like their ids do. */
    @Synchronized fun now(): String {
        val t = Instant.now()
        lastTime = if (t.isAfter(lastTime)) t else lastTime.plusMillis(1)
        return lastTime.toString()
    }

    @Synchronized
    fun addUser(username: String, password: String = "secret", type: String = "human", phone: String = ""): User =
        User("u${nextId()}", username, password, phone, type, "INV${nextId()}").also { users += it }

    @Synchronized fun user(username: String) = users.first { it.username.equals(username, ignoreCase = true) }

    /** Opens a session for [username] as a login would and returns its token. */
    @Synchronized
    fun login(username: String): String = Session("s${nextId()}", user(username).id, "t${nextId()}-${username}", now())
        .also { sessions += it }.token

    @Synchronized fun flags(userId: String, peerId: String) = flags.getOrPut(userId to peerId) { Flags() }

    fun online(userId: String) = synchronized(this) { conns.any { it.userId == userId } }

    /** Publishes the release that /api/releases/latest returns, its APK served for download. */
    @Synchronized fun publishRelease(version: String, notes: String?, apk: ByteArray) {
        release = Release(version, notes, apk)
    }



    /** Stores a message from [from] to [to] and delivers it live, as if sent from another client. */
    @Synchronized
    fun sendAs(from: String, to: String, text: String, tts: Boolean? = null, audioHint: String? = null): Msg =
        deliver(user(from), user(to), text, null, null, null, null, null, null, tts, audioHint)

    // ── REST ────────────────────────────────────────────────────────────────

    private fun json(body: Any?, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun error(code: Int, text: String) = json(mapOf("error" to text), code)

    private fun body(r: RecordedRequest): JsonObject =
        runCatching { gson.fromJson(r.body.clone().readUtf8(), JsonObject::class.java) }.getOrNull() ?: JsonObject()

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun caller(r: RecordedRequest): Pair<User, Session>? {
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ") ?: r.requestUrl?.queryParameter("token")
        val session = sessions.firstOrNull { it.token == token } ?: return null
        return users.first { it.id == session.userId } to session
    }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return error(400, "bad request")
        val p = url.pathSegments.filter { it.isNotEmpty() }
        val m = r.method ?: "GET"
        if (p == listOf("api", "auth", "login")) return login(body(r))
        if (p == listOf("api", "auth", "register")) return register(body(r))
        if (p == listOf("api", "releases", "latest")) {
            val rel = release ?: return error(404, "no release")
            return json(mapOf("platform" to (url.queryParameter("platform") ?: "android"), "version" to rel.version,
                "download_url" to "$baseHttp/downloads/eldatix-${rel.version}.apk", "notes" to rel.notes))
        }
        if (p.firstOrNull() == "downloads") return release?.let {
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(it.apk))
        } ?: error(404, "not found")
        if (p.firstOrNull() == "uploads") return uploads[url.encodedPath]?.let {
            MockResponse().setHeader("Content-Type", it.contentType).setBody(Buffer().write(it.bytes))
        } ?: error(404, "not found")
        val (me, session) = caller(r) ?: return error(401, "unauthorized")
        if (p == listOf("ws")) return if (acceptSockets) MockResponse().withWebSocketUpgrade(Conn(me.id))
            else error(503, "unavailable")
        return when {
            p == listOf("api", "conversations") -> json(mapOf("conversations" to conversations(me)))
            p.size >= 3 && p[1] == "conversations" -> conversationAction(me, m, p[2], p.getOrNull(3))
            p == listOf("api", "messages", "search") -> json(mapOf("hits" to searchHits(me, url.queryParameter("q").orEmpty())))
            p == listOf("api", "messages", "upload") -> upload(r)?.let { (path, name, type) ->
                json(mapOf("attachment_url" to path, "attachment_type" to type, "attachment_name" to name))
            } ?: error(400, "no file")
            p.size == 3 && p[1] == "messages" -> json(mapOf("messages" to history(me, p[2], url.queryParameter("before"),
                url.queryParameter("after"), url.queryParameter("limit")?.toIntOrNull() ?: 30)))
            p == listOf("api", "users", "search") -> json(mapOf("users" to users.filter {
                it.id != me.id && url.queryParameter("q").orEmpty().let { q ->
                    it.username.contains(q, true) || it.displayName?.contains(q, true) == true
                }
            }.map { mapOf("id" to it.id, "username" to it.username, "display_name" to it.displayName,
                "avatar_url" to it.avatarUrl, "type" to it.type) }))
            p == listOf("api", "me") -> body(r).let { b ->
                b.str("display_name")?.let { me.displayName = it }
                b.str("bio")?.let { me.bio = it }
                json(mapOf("display_name" to me.displayName, "bio" to me.bio))
            }
            p == listOf("api", "me", "password") -> body(r).let { b ->
                if (b.str("current_password") != me.password) error(400, "Неверный текущий пароль")
                else if (b.str("new_password").isNullOrBlank()) error(400, "Пустой пароль")
                else { me.password = b.str("new_password")!!; json(mapOf("ok" to true)) }
            }
            p == listOf("api", "me", "sessions") && m == "GET" -> json(mapOf("sessions" to sessions.filter { it.userId == me.id }
                .map { mapOf("id" to it.id, "device" to "Android", "ip" to "127.0.0.1", "last_seen" to it.createdAt, "created_at" to it.createdAt) }))
            p == listOf("api", "me", "sessions") -> {
                val id = body(r).str("session_id") ?: session.id
                if (sessions.removeIf { it.id == id && it.userId == me.id }) json(mapOf("ok" to true)) else error(404, "no such session")
            }
            p == listOf("api", "me", "privacy") && m == "GET" -> json(mapOf("phone_visible" to me.phoneVisible, "can_message" to me.canMessage))
            p == listOf("api", "me", "privacy") -> body(r).let { b ->
                me.phoneVisible = b.str("phone_visible") ?: me.phoneVisible
                me.canMessage = b.str("can_message") ?: me.canMessage
                json(mapOf("ok" to true))
            }
            p == listOf("api", "me", "avatar") -> upload(r)?.let { (path) ->
                me.avatarUrl = path
                json(mapOf("avatar_url" to path))
            } ?: error(400, "no file")
            p == listOf("api", "push", "fcm") -> body(r).str("token")?.let {
                if (m == "DELETE") me.fcmTokens -= it else me.fcmTokens += it
                json(mapOf("ok" to true))
            } ?: error(400, "no token")
            p == listOf("api", "groups") && m == "POST" -> body(r).let { b ->
                val members = (listOf(me.id) + (b.getAsJsonArray("member_ids")?.map { it.asString } ?: emptyList())).distinct()
                val g = Group("g${nextId()}", b.str("name") ?: "Группа", members.toMutableList())
                groups += g
                json(groupJson(g))
            }
            p == listOf("api", "groups") -> json(mapOf("groups" to groups.filter { me.id in it.members }.map(::groupJson)))
            p.size == 4 && p[1] == "groups" && p[3] == "messages" -> groups.firstOrNull { it.id == p[2] && me.id in it.members }
                ?.let { g -> json(mapOf("messages" to groupMessages.filter { it.groupId == g.id }.map(::groupMessageJson))) }
                ?: error(404, "no such group")
            else -> error(404, "not found")
        }
    }

    private fun login(b: JsonObject): MockResponse {
        val u = users.firstOrNull { it.username.equals(b.str("username"), true) && it.password == b.str("password") }
            ?: return error(401, "Неверный логин или пароль")
        return json(mapOf("token" to login(u.username), "id" to u.id, "username" to u.username, "type" to u.type, "level" to 1))
    }

    private fun register(b: JsonObject): MockResponse {
        val username = b.str("username")?.trim().orEmpty()
        val password = b.str("password").orEmpty()
        return when {
            users.none { it.referralCode.equals(b.str("referral_code"), true) } -> error(400, "Неверный код приглашения")
            username.isEmpty() || password.isEmpty() -> error(400, "Укажите ник и пароль")
            users.any { it.username.equals(username, true) } -> error(409, "Ник занят")
            else -> {
                val u = addUser(username, password, phone = b.str("phone").orEmpty())
                json(mapOf("token" to login(u.username), "id" to u.id, "username" to u.username, "level" to 1))
            }
        }
    }

    /** Saves the multipart "file" part under /uploads/...; gives its path, name and attachment type. */
    private fun upload(r: RecordedRequest): Triple<String, String, String>? {
        val boundary = r.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return null
        MultipartReader(r.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: return null
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
                val type = part.headers["Content-Type"] ?: "application/octet-stream"
                val path = "/uploads/${nextId()}/$name"
                uploads[path] = Upload(part.body.readByteArray(), type)
                val kind = when {
                    type.startsWith("image/") -> "image"
                    type.startsWith("audio/") -> "audio"
                    else -> "file"
                }
                return Triple(path, name, kind)
            }
        }
    }

    private fun between(a: String, b: String) = messages.filter {
        (it.fromId == a && it.toId == b) || (it.fromId == b && it.toId == a)
    }

    private fun visible(me: User, peerId: String) = between(me.id, peerId).filter { it.id > flags(me.id, peerId).clearedUpTo }

    private fun conversations(me: User): List<Map<String, Any?>> {
        val peers = messages.filter { it.fromId == me.id || it.toId == me.id }
            .map { if (it.fromId == me.id) it.toId else it.fromId }.distinct()
        return peers.mapNotNull { peerId ->
            val list = visible(me, peerId)
            val last = list.lastOrNull() ?: return@mapNotNull null
            val peer = users.first { it.id == peerId }
            val f = flags(me.id, peerId)
            mapOf("id" to peer.id, "username" to peer.username, "display_name" to peer.displayName,
                "avatar_url" to peer.avatarUrl, "type" to peer.type, "last_text" to last.text, "last_at" to last.createdAt,
                "unread_count" to unread(me.id, peerId), "last_seen" to peer.lastSeen, "pinned" to f.pinned,
                "muted" to f.muted, "online" to online(peer.id))
        }.sortedByDescending { it["last_at"] as String }
    }

    private fun unread(meId: String, peerId: String) =
        visible(users.first { it.id == meId }, peerId).count { it.fromId == peerId && it.toId == meId && it.readAt == null && !it.deleted }

    private fun conversationAction(me: User, method: String, peerId: String, action: String?): MockResponse {
        if (users.none { it.id == peerId }) return error(404, "no such user")
        val f = flags(me.id, peerId)
        when (action) {
            "pin" -> f.pinned = method == "POST"
            "mute" -> f.muted = method == "POST"
            "read" -> if (method == "POST") markRead(me, peerId)
                else visible(me, peerId).lastOrNull { it.fromId == peerId }?.readAt = null
            null -> if (method == "DELETE") f.clearedUpTo = between(me.id, peerId).maxOfOrNull { it.id } ?: 0
                else return error(404, "not found")
            else -> return error(404, "not found")
        }
        return if (action == "read") json(mapOf("unread_count" to unread(me.id, peerId))) else MockResponse().setResponseCode(200)
    }

    private fun messageJson(x: Msg) = mapOf("id" to "m${x.id}", "from_id" to x.fromId, "to_id" to x.toId,
        "text" to x.text, "tts" to x.tts, "created_at" to x.createdAt, "read_at" to x.readAt, "delivered" to x.delivered,
        "from_username" to users.first { it.id == x.fromId }.username, "reply_to_id" to x.replyToId,
        "edited_at" to x.editedAt, "deleted" to x.deleted, "attachment_url" to x.attachmentUrl,
        "attachment_type" to x.attachmentType, "attachment_name" to x.attachmentName)

    private fun history(me: User, peerId: String, before: String?, after: String?, limit: Int): List<Map<String, Any?>> {
        val list = visible(me, peerId)
        val page = when {
            before != null -> list.filter { it.id < (before.removePrefix("m").toLongOrNull() ?: 0) }.takeLast(limit)
            after != null -> list.filter { it.id > (after.removePrefix("m").toLongOrNull() ?: Long.MAX_VALUE) }.take(limit)
            else -> list.takeLast(limit)
        }
        return page.map(::messageJson)
    }

    private fun searchHits(me: User, q: String) = messages.filter {
        (it.fromId == me.id || it.toId == me.id) && !it.deleted && q.isNotEmpty() && it.text.contains(q, true) &&
            it.id > flags(me.id, if (it.fromId == me.id) it.toId else it.fromId).clearedUpTo
    }.map {
        val peer = users.first { u -> u.id == if (it.fromId == me.id) it.toId else it.fromId }
        mapOf("peer_id" to peer.id, "peer_username" to peer.username, "peer_display_name" to peer.displayName,
            "text" to it.text, "sent_at" to it.createdAt)
    }

    private fun groupJson(g: Group): Map<String, Any?> {
        val last = groupMessages.lastOrNull { it.groupId == g.id }
        return mapOf("id" to g.id, "name" to g.name, "last_text" to last?.text, "last_at" to last?.createdAt,
            "member_count" to g.members.size)
    }

    private fun groupMessageJson(x: GroupMsg) = mapOf("id" to "gm${x.id}", "from_id" to x.fromId, "text" to x.text,
        "created_at" to x.createdAt, "from_username" to users.first { it.id == x.fromId }.username)

    // ── Live socket ─────────────────────────────────────────────────────────

    inner class Conn(val userId: String) : WebSocketListener() {
        @Volatile var ws: WebSocket? = null
        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            synchronized(this@BackendStandIn) {
                val first = conns.none { it.userId == userId }
                conns += this
                if (first) presence(userId, true)
            }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
            synchronized(this@BackendStandIn) { handle(this, msg) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() = synchronized(this@BackendStandIn) {
            if (conns.remove(this) && conns.none { it.userId == userId }) {
                users.first { it.id == userId }.lastSeen = now()
                presence(userId, false)
            }
        }
    }

    private fun send(userId: String, event: Map<String, Any?>, except: Conn? = null) {
        val text = gson.toJson(event)
        conns.filter { it.userId == userId && it !== except }.forEach { it.ws?.send(text) }
    }

    private fun presence(userId: String, online: Boolean) {
        val event = mapOf("type" to "presence", "account_id" to userId, "online" to online,
            "last_seen" to users.first { it.id == userId }.lastSeen)
        conns.map { it.userId }.distinct().filter { it != userId }.forEach { send(it, event) }
    }

    /** A user addressed by id or by username, as the app's callers do both. */
    private fun resolve(to: String?) = users.firstOrNull { it.id == to } ?: users.firstOrNull { it.username.equals(to, true) }

    private fun deliver(
        from: User, to: User, text: String, replyToId: String?, url: String?, type: String?, name: String?,
        clientId: String?, sender: Conn?, tts: Boolean? = null, audioHint: String? = null,
    ): Msg {
        val x = Msg(nextId(), from.id, to.id, text, now(), replyToId, url, type, name, clientId)
        x.tts = tts
        x.audioHint = audioHint
        x.delivered = online(to.id)
        messages += x
        val fields = mapOf("id" to "m${x.id}", "text" to text, "reply_to_id" to replyToId, "attachment_url" to url,
            "attachment_type" to type, "attachment_name" to name, "created_at" to x.createdAt)
        send(to.id, fields + mapOf("type" to "message", "from" to from.username, "from_id" to from.id,
            "from_username" to from.username, "tts" to tts, "audio_hint" to audioHint))
        if (to.id != from.id) send(from.id, fields + mapOf("type" to "message_echo", "to_id" to to.id, "client_id" to clientId), except = sender)
        return x
    }

    private fun markRead(me: User, peerId: String) {
        val now = now()
        messages.filter { it.fromId == peerId && it.toId == me.id && it.readAt == null }.forEach { it.readAt = now }
        if (peerId != me.id) send(peerId, mapOf("type" to "read", "by" to me.id, "peer" to me.id))
        send(me.id, mapOf("type" to "read_self", "peer" to peerId))
    }

    private fun handle(c: Conn, msg: JsonObject) {
        val me = users.first { it.id == c.userId }
        when (msg.str("type")) {
            "message" -> {
                val to = resolve(msg.str("to")) ?: return
                val clientId = msg.str("client_id")
                // A re-sent clientId (outbox flush after a reconnect) is confirmed again, not stored twice.
                val x = messages.firstOrNull { clientId != null && it.clientId == clientId && it.fromId == me.id }
                    ?: deliver(me, to, msg.str("text").orEmpty(), msg.str("reply_to_id"), msg.str("attachment_url"),
                        msg.str("attachment_type"), msg.str("attachment_name"), clientId, c)
                if (confirmMessages) c.ws?.send(gson.toJson(mapOf("type" to "message_sent", "client_id" to clientId,
                    "message_id" to "m${x.id}", "delivered" to x.delivered)))
            }
            "read" -> resolve(msg.str("peer"))?.let { markRead(me, it.id) }
            "ack" -> messages.firstOrNull { "m${it.id}" == msg.str("message_id") && it.toId == me.id }?.let {
                it.delivered = true
                it.acked = true
            }
            "typing" -> resolve(msg.str("to"))?.let {
                send(it.id, mapOf("type" to "typing", "from" to me.username, "from_id" to me.id))
            }
            "edit", "delete" -> {
                val x = messages.firstOrNull { "m${it.id}" == msg.str("message_id") && it.fromId == me.id } ?: return
                val event = if (msg.str("type") == "edit") {
                    x.text = msg.str("text") ?: x.text
                    x.editedAt = now()
                    mapOf("type" to "edit", "message_id" to "m${x.id}", "text" to x.text)
                } else {
                    x.deleted = true
                    x.text = ""
                    mapOf("type" to "delete", "message_id" to "m${x.id}")
                }
                send(x.toId, event)
                send(me.id, event, except = c)
            }
            "group_message" -> {
                val g = groups.firstOrNull { it.id == msg.str("group_id") && me.id in it.members } ?: return
                val x = GroupMsg(nextId(), g.id, me.id, msg.str("text").orEmpty(), now())
                groupMessages += x
                val event = groupMessageJson(x) + mapOf("type" to "group_message", "id" to "gm${x.id}",
                    "group_id" to g.id, "group_name" to g.name, "from" to me.username)
                g.members.forEach { send(it, event) }
            }
            "ping" -> c.ws?.send(gson.toJson(mapOf("type" to "pong")))
            "call_initiate" -> {
                val to = resolve(msg.str("to"))
                when {
                    to == null -> c.ws?.send(gson.toJson(mapOf("type" to "call_error", "code" to 404, "reason" to "Нет такого пользователя")))
                    to.type != "agent" && calls.any { it.from.id == to.id || it.to?.id == to.id } ->
                        c.ws?.send(gson.toJson(mapOf("type" to "signal_busy", "reason" to "Абонент занят")))
                    else -> {
                        val call = Call("call${nextId()}", me, to, msg.str("mode")).also { calls += it }
                        c.ws?.send(gson.toJson(mapOf("type" to "signal_config", "call_id" to call.id)))
                        // An agent answers at once, as the server does.
                        if (to.type == "agent") send(me.id, mapOf("type" to "call_accepted", "call_id" to call.id))
                        else send(to.id, mapOf("type" to "call_incoming", "call_id" to call.id, "from_username" to me.username))
                    }
                }
            }
            "call_accept", "call_reject", "call_end", "webrtc_offer", "webrtc_answer", "ice_candidate" -> callSignal(me, msg)
            "conf_create" -> {
                val invited = msg.getAsJsonArray("agents")?.mapNotNull { resolve(it.asString) }.orEmpty()
                val call = Call("call${nextId()}", me, null, confId = "conf${nextId()}").also { calls += it }
                send(me.id, mapOf("type" to "conf_created", "conf_id" to call.confId, "call_id" to call.id,
                    "invited" to invited.map { mapOf("id" to it.id, "username" to it.username) }))
                // Agents join at once; people stay pending.
                invited.filter { it.type == "agent" }.forEach {
                    send(me.id, mapOf("type" to "conf_joined", "conf_id" to call.confId, "agent_id" to it.id))
                }
            }
            "conf_end" -> calls.removeIf { it.confId == msg.str("conf_id") && it.from.id == me.id }
        }
    }

    /** Relays a call's signalling to its other side, or answers it where the server is that side. */
    private fun callSignal(me: User, msg: JsonObject) {
        val call = calls.firstOrNull { it.id == msg.str("call_id") && (it.from.id == me.id || it.to?.id == me.id) } ?: return
        val other = (if (call.from.id == me.id) call.to else call.from)?.takeIf { it.type != "agent" }
        val id = mapOf("call_id" to call.id)
        when (msg.str("type")) {
            "call_accept" -> send(call.from.id, id + ("type" to "call_accepted"))
            "call_reject", "call_end" -> {
                calls -= call
                other?.let { send(it.id, id + ("type" to if (msg.str("type") == "call_end") "signal_end" else "call_rejected")) }
            }
            "webrtc_offer" -> if (other == null) send(me.id, id + mapOf("type" to "signal_answer", "sdp" to "v=0 stand-in server answer"))
                else send(other.id, id + mapOf("type" to "signal_offer", "sdp" to msg.str("sdp"), "from_username" to me.username))
            "webrtc_answer" -> other?.let { send(it.id, id + mapOf("type" to "signal_answer", "sdp" to msg.str("sdp"))) }
            "ice_candidate" -> other?.let { send(it.id, id + mapOf("type" to "signal_ice", "candidate" to msg.get("candidate"))) }
        }
    }

    companion object {
        /** The one stand-in of this JVM; the app is pointed at it before its config is first read. */
        val shared: BackendStandIn by lazy {
            BackendStandIn().start().also {
                System.setProperty("eldatix.base_http", it.baseHttp)
                System.setProperty("eldatix.base_ws", it.baseWs)
            }
        }
    }
}

/** Runs the stand-in on its own: `main [port]`, with two people and the agents seeded. */
fun main(args: Array<String>) {
    val standIn = BackendStandIn().start(args.firstOrNull()?.toInt() ?: 8080)
    standIn.addUser("ann")
    standIn.addUser("bob")
    listOf("ocean", "echo", "flora", "fireflies").forEach { standIn.addUser(it, type = "agent") }
    println("Eldatix stand-in at ${standIn.baseHttp} (socket ${standIn.baseWs})")
    println("users: " + standIn.users.joinToString { "${it.username}/${it.password} (${it.type}, invite ${it.referralCode})" })
    Thread.currentThread().join()
}

// Stand-in for the cyveto chat server: REST under /cyveto/api and a WebSocket at /cyveto/ws.
// For the Robolectric tests and the start command only, never for production. All state lives
// in memory, loaded at construction from the data file (cyveto-data.json), and changes with
// each call; every access is synchronized on one lock.
package cyveto.stub

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CyvetoStubServer(dataFile: File = File("stubs/server/cyveto-data.json")) {
    private class User(val id: String, var name: String, val code: String, var avatar: String?, var bio: String?, val data: JSONObject)
    private class Channel(val serverId: Long, val slug: String, val name: String, val topic: String?, val voice: Boolean)
    private class Sock(val ws: WebSocket, val user: User) {
        var channel: String? = null; var serverId: Long? = null; var room: Channel? = null; var peer: String? = null
    }
    private class Fail(val code: Int, msg: String) : Exception(msg)

    private val lock = Any()
    private val web = MockWebServer()
    private var base: String? = null
    val baseUrl: String get() = base ?: error("CyvetoStubServer not started")

    private val servers = LinkedHashMap<Long, String>()
    private val channels = ArrayList<Channel>()
    private val users = ArrayList<User>()
    private val files = HashMap<String, ByteArray>()
    private val emojis: JSONArray
    private val msgs = ArrayList<JSONObject>()                  // stored form, all channels, oldest first
    private val votes = HashMap<Long, LinkedHashMap<String, MutableSet<String>>>() // poll id -> option id -> user ids
    private val reacts = HashMap<Long, MutableList<String>>()
    private val inters = ArrayList<JSONObject>()
    private val sessions = HashMap<String, String>()           // token -> user id
    private val socks = LinkedHashMap<WebSocket, Sock>()
    private val frames = ArrayList<JSONObject>()
    private var peerSeq = 0
    private var fileSeq = 0

    init {
        val d = JSONObject(dataFile.readText())
        objs(d.getJSONArray("servers")).forEach { servers[it.getLong("id")] = it.getString("name") }
        objs(d.getJSONArray("channels")).forEach {
            channels += Channel(it.getLong("server_id"), it.getString("slug"), it.getString("name"), str(it, "topic"), it.optBoolean("voice"))
        }
        objs(d.getJSONArray("users")).forEach {
            users += User(it.getString("user_id"), it.getString("username"), it.getString("link_code"), str(it, "avatar"), str(it, "bio"), it)
        }
        val f = d.getJSONObject("files")
        f.keys().forEach { files[it] = Base64.getDecoder().decode(f.getString(it)) }
        emojis = d.getJSONArray("emojis")
        val m = d.getJSONObject("messages")
        m.keys().forEach { slug ->
            val ch = channels.single { it.slug == slug }
            objs(m.getJSONArray(slug)).forEach { msg ->
                msg.put("channel", slug).put("server_id", ch.serverId)
                msg.optJSONObject("poll")?.let { p ->
                    votes[p.getLong("id")] = LinkedHashMap<String, MutableSet<String>>().also { opts ->
                        objs(p.getJSONArray("options")).forEach { o ->
                            opts[o.getString("id")] = o.optJSONArray("voters")?.let { v -> (0 until v.length()).map { v.getString(it) }.toMutableSet() } ?: mutableSetOf()
                        }
                    }
                }
                msgs += msg
            }
        }
    }

    // ---- lifecycle and test access ----

    fun start(): String {
        web.dispatcher = Router()
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${web.port}"
        return baseUrl
    }

    fun shutdown() {
        runCatching { web.shutdown() }
    }

    fun messages(channel: String, serverId: Long? = null): List<JSONObject> = synchronized(lock) {
        msgs.filter { it.getString("channel") == channel && (serverId == null || it.getLong("server_id") == serverId) }.map(::serve)
    }

    fun interactions(): List<JSONObject> = synchronized(lock) { inters.map { JSONObject(it.toString()) } }

    fun reactions(messageId: Long): List<String> = synchronized(lock) { reacts[messageId]?.toList() ?: emptyList() }

    fun profile(nameOrId: String): JSONObject? = synchronized(lock) { findUser(nameOrId)?.let(::profileJson) }

    fun socketsIn(channel: String): Int = synchronized(lock) { socks.values.count { it.channel == channel } }

    fun received(): List<JSONObject> = synchronized(lock) { frames.map { JSONObject(it.toString()) } }

    fun postAs(username: String, channel: String, content: String, serverId: Long? = null): JSONObject = synchronized(lock) {
        val u = findUser(username) ?: error("unknown user $username")
        val ch = chan(channel, serverId) ?: error("unknown channel $channel")
        serve(post(u, ch, content, "message"))
    }

    fun requestCount(): Int = web.requestCount

    fun sendToSockets(event: JSONObject) = synchronized(lock) { socks.keys.forEach { it.send(event.toString()) } }

    // ---- helpers ----

    private fun objs(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }
    private fun str(o: JSONObject, k: String): String? = if (o.has(k) && !o.isNull(k)) o.getString(k) else null
    private fun long(o: JSONObject, k: String): Long? = if (o.has(k) && !o.isNull(k)) o.getLong(k) else null

    private fun findUser(nameOrId: String) = users.find { it.id == nameOrId || it.name.equals(nameOrId, ignoreCase = true) }
    private fun chan(slug: String?, serverId: Long?) = channels.find { it.slug == slug && (serverId == null || it.serverId == serverId) }
    private fun message(id: Long) = msgs.find { it.getLong("id") == id }

    /** Absolute URL: kept if it has a scheme, "/x" is on this server, a bare name is a served file. */
    private fun abs(u: String): String = when {
        u.contains("://") -> u
        u.startsWith("/") -> (base ?: "") + u
        else -> (base ?: "") + "/cyveto/files/" + u
    }

    private fun absUrls(v: Any?): Any? = when (v) {
        is JSONObject -> JSONObject().also { o ->
            v.keys().forEach { k -> val x = v.get(k); o.put(k, if ((k == "url" || k == "icon_url") && x is String) abs(x) else absUrls(x)) }
        }
        is JSONArray -> JSONArray().also { a -> for (i in 0 until v.length()) a.put(absUrls(v.get(i))) }
        else -> v
    }

    private fun userJson(u: User) = JSONObject().put("user_id", u.id).put("username", u.name).also { o -> u.avatar?.let { o.put("avatar_url", abs(it)) } }

    /** A stored message as the client reads it. */
    private fun serve(m: JSONObject): JSONObject {
        val u = findUser(m.getString("user_id"))
        val o = JSONObject().put("id", m.getLong("id")).put("channel", m.getString("channel")).put("server_id", m.getLong("server_id"))
            .put("user_id", m.getString("user_id")).put("username", u?.name ?: m.getString("user_id"))
        u?.avatar?.let { o.put("avatar_url", abs(it)) }
        o.put("content", m.optString("content")).put("timestamp", HHMM.format(Instant.ofEpochSecond(m.getLong("ts"))))
            .put("bot", u?.data?.optBoolean("bot") == true)
        if (m.has("type")) o.put("type", m.getString("type")).put("url", abs(m.getString("url"))).put("filename", m.getString("filename"))
        for (k in listOf("embeds", "attachments", "media")) m.optJSONArray(k)?.let { o.put(k, absUrls(it)) }
        m.optJSONObject("poll")?.let { p ->
            val counts = votes.getValue(p.getLong("id"))
            val opts = JSONArray()
            objs(p.getJSONArray("options")).forEach { opts.put(JSONObject().put("id", it.getString("id")).put("label", it.getString("label")).put("votes", counts[it.getString("id")]?.size ?: 0)) }
            o.put("poll", JSONObject().put("id", p.getLong("id")).put("question", p.getString("question")).put("options", opts).put("allow_multiselect", p.optBoolean("allow_multiselect")))
        }
        m.optJSONArray("components")?.let { o.put("components", JSONArray(it.toString())) }
        return o
    }

    /** Stores a new message in [ch] and broadcasts it to the channel's sockets as event [type]. */
    private fun post(u: User, ch: Channel, content: String, type: String, extra: (JSONObject) -> Unit = {}): JSONObject {
        val m = JSONObject().put("id", (msgs.maxOfOrNull { it.getLong("id") } ?: 0) + 1).put("channel", ch.slug).put("server_id", ch.serverId)
            .put("user_id", u.id).put("ts", System.currentTimeMillis() / 1000).put("content", content)
        extra(m)
        msgs += m
        broadcast(ch, JSONObject().put("type", type).put("message", serve(m)))
        return m
    }

    private fun broadcast(ch: Channel, event: JSONObject) = socks.values
        .filter { it.channel == ch.slug && (it.serverId == null || it.serverId == ch.serverId) }
        .forEach { it.ws.send(event.toString()) }

    private fun channelOf(m: JSONObject) = chan(m.getString("channel"), m.getLong("server_id"))!!

    private fun profileJson(u: User) = JSONObject().put("id", u.id).put("pseudo", u.name).also { o ->
        u.bio?.let { o.put("bio", it) }
        u.avatar?.let { o.put("avatar_url", abs(it)) }
        str(u.data, "discord_avatar")?.let { o.put("discord_avatar", abs(it)) }
        o.put("nb_messages", msgs.count { it.getString("user_id") == u.id }).put("bobcoins", u.data.optInt("bobcoins")).put("level", u.data.optInt("level"))
        str(u.data, "date_arrivee")?.let { o.put("date_arrivee", it) }
        str(u.data, "rang")?.let { o.put("rang", it) }
        o.put("badges", u.data.optJSONArray("badges")?.let { JSONArray(it.toString()) } ?: JSONArray())
    }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    private fun ok(body: JSONObject = JSONObject()) = json(200, body.put("ok", true))
    private fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)

    private fun contentType(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
        "mp4" -> "video/mp4"; "pdf" -> "application/pdf"; "txt" -> "text/plain; charset=utf-8"; "json" -> "application/json"
        else -> "application/octet-stream"
    }

    private fun sessionUser(req: RecordedRequest): User? {
        val token = req.getHeader("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("cyveto_session=") }?.substringAfter("=") ?: return null
        return sessions[token]?.let { id -> users.find { it.id == id } }
    }

    private class Part(val name: String, val filename: String?, val bytes: ByteArray)

    /** multipart/form-data parts by name. Parsed by hand: okhttp's MultipartReader reads a part in
     *  8 KiB steps and rescans the rest each time, which takes seconds on a 8 MiB image. */
    private fun multipart(req: RecordedRequest): Map<String, Part> {
        val boundary = req.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: fail(400, "Requête invalide")
        val body = req.body.readByteString()
        val delim = "\r\n--$boundary".encodeUtf8()
        val parts = HashMap<String, Part>()
        var pos = body.indexOf("--$boundary".encodeUtf8())
        while (pos >= 0) {
            pos = body.indexOf("\r\n".encodeUtf8(), pos) + 2              // after the boundary line
            val headEnd = body.indexOf("\r\n\r\n".encodeUtf8(), pos)
            val next = body.indexOf(delim, headEnd)
            if (pos < 2 || headEnd < 0 || next < 0) break
            val cd = body.substring(pos, headEnd).utf8().lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)?.let { name ->
                parts[name] = Part(name, Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1), body.substring(headEnd + 4, next).toByteArray())
            }
            pos = next + 2
            if (body.rangeEquals(pos + boundary.length + 2, "--".encodeUtf8(), 0, 2)) break   // closing "--boundary--"
        }
        return parts
    }

    private fun storeFile(p: Part): String {
        val name = "up${++fileSeq}-" + (p.filename ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_")
        files[name] = p.bytes
        return name
    }

    // ---- HTTP ----

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
            try {
                route(request)
            } catch (e: Fail) {
                json(e.code, JSONObject().put("error", e.message))
            } catch (e: JSONException) {
                json(400, JSONObject().put("error", "Requête invalide"))
            } catch (e: NumberFormatException) {
                json(400, JSONObject().put("error", "Requête invalide"))
            }
        }
    }

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: fail(404, "Introuvable")
        val path = url.encodedPath
        val method = req.method
        if (method == "GET" && path.startsWith("/cyveto/files/")) {
            val bytes = files[URLDecoder.decode(path.removePrefix("/cyveto/files/"), "UTF-8")] ?: fail(404, "Introuvable")
            return MockResponse().setHeader("Content-Type", contentType(path)).setBody(Buffer().write(bytes))
        }
        if (path == "/cyveto/ws") {
            val u = sessionUser(req) ?: fail(401, "Non connecté")
            return MockResponse().withWebSocketUpgrade(SocketListener(u))
        }
        if (!path.startsWith("/cyveto/api/")) fail(404, "Introuvable")
        val r = path.removePrefix("/cyveto/api")
        val body by lazy { req.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
        if (method == "POST" && r == "/auth/verify-code") return verifyCode(body)
        val me = sessionUser(req) ?: fail(401, "Non connecté")
        val serverParam = url.queryParameter("server_id")?.toLong()
        return when {
            method == "GET" && r == "/me" -> json(200, userJson(me))
            method == "GET" && r == "/servers/list" ->
                json(200, JSONObject().put("servers", JSONArray().also { a -> servers.forEach { (id, n) -> a.put(JSONObject().put("id", id).put("name", n)) } }))
            method == "GET" && r == "/channels" -> {
                val sid = serverParam ?: 1L
                if (sid !in servers) fail(404, "Serveur introuvable")
                val a = JSONArray()
                channels.filter { it.serverId == sid }.forEach { c ->
                    a.put(JSONObject().put("slug", c.slug).put("name", c.name).also { o -> c.topic?.let { o.put("topic", it) } }.put("voice", c.voice))
                }
                json(200, JSONObject().put("channels", a))
            }
            method == "GET" && r == "/emojis" -> json(200, JSONObject().put("emojis", JSONArray(emojis.toString())))
            method == "GET" && r == "/messages" -> {
                val ch = chan(url.queryParameter("channel"), serverParam) ?: fail(404, "Salon introuvable")
                json(200, JSONObject().put("messages", JSONArray(messages(ch.slug, ch.serverId).takeLast(50))))
            }
            method == "POST" && r == "/messages" -> {
                val content = body.optString("content")
                if (content.isBlank()) fail(400, "Message vide")
                val ch = chan(body.optString("channel"), long(body, "server_id")) ?: fail(404, "Salon introuvable")
                json(200, JSONObject().put("message", serve(post(me, ch, content, "message"))))
            }
            method == "PUT" && r == "/message/react" -> {
                val m = message(body.getLong("id")) ?: fail(404, "Message introuvable")
                reacts.getOrPut(m.getLong("id")) { ArrayList() } += body.getString("emoji")
                broadcast(channelOf(m), JSONObject().put("type", "message_update").put("id", m.getLong("id")))
                ok()
            }
            method == "POST" && r == "/interactions" -> interaction(me, body)
            method == "POST" && r == "/polls" -> createPoll(me, body)
            method == "POST" && r == "/polls/vote" -> vote(me, body)
            method == "POST" && r == "/upload-image" -> uploadImage(me, multipart(req))
            method == "POST" && r == "/upload-avatar" -> {
                val p = multipart(req)["avatar"] ?: fail(400, "Fichier manquant")
                me.avatar = storeFile(p)
                ok(JSONObject().put("avatar_url", abs(me.avatar!!)))
            }
            r.startsWith("/profiles/") && (method == "GET" || method == "PUT") -> {
                val who = url.pathSegments.last()                 // decoded as a path: "+" stays a plus
                if (method == "GET") return json(200, profileJson(findUser(who) ?: fail(404, "Profil introuvable")))
                if (who != me.id && !who.equals(me.name, ignoreCase = true)) fail(403, "Interdit")
                me.bio = body.getString("bio").take(500)
                ok()
            }
            else -> fail(404, "Introuvable")
        }
    }

    private fun verifyCode(body: JSONObject): MockResponse {
        val u = users.find { it.code == body.optString("code") } ?: fail(401, "Code invalide ou expiré")
        str(body, "username")?.trim()?.takeIf { it.isNotEmpty() }?.let { u.name = it.take(24) }
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessions[token] = u.id
        return ok().setHeader("Set-Cookie", "cyveto_session=$token; Path=/; HttpOnly")
    }

    private fun interaction(me: User, body: JSONObject): MockResponse {
        val m = message(body.getLong("message_id")) ?: fail(404, "Message introuvable")
        val customId = body.getString("custom_id")
        val rows = m.optJSONArray("components")?.let { objs(it) } ?: emptyList()
        if (rows.none { row -> objs(row.getJSONArray("buttons")).any { str(it, "custom_id") == customId } }) fail(400, "Bouton introuvable")
        inters += JSONObject().put("message_id", m.getLong("id")).put("custom_id", customId).put("user_id", me.id)
        return ok()
    }

    private fun createPoll(me: User, body: JSONObject): MockResponse {
        val question = body.optString("question")
        val answers = body.optJSONArray("answers")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } } ?: emptyList()
        if (question.isBlank() || answers.size < 2) fail(400, "Il faut une question et au moins deux réponses")
        val ch = chan(body.optString("channel"), long(body, "server_id")) ?: fail(404, "Salon introuvable")
        val pollId = (votes.keys.maxOrNull() ?: 0) + 1
        val opts = JSONArray()
        answers.forEachIndexed { i, a -> opts.put(JSONObject().put("id", "o${i + 1}").put("label", a)) }
        votes[pollId] = LinkedHashMap<String, MutableSet<String>>().also { v -> answers.indices.forEach { v["o${it + 1}"] = mutableSetOf() } }
        val poll = JSONObject().put("id", pollId).put("question", question).put("options", opts).put("allow_multiselect", body.optBoolean("allow_multiselect"))
        val m = post(me, ch, "", "message") { it.put("poll", poll) }
        return ok(JSONObject().put("message", serve(m)))
    }

    private fun vote(me: User, body: JSONObject): MockResponse {
        val pollId = body.getLong("poll_id")
        val m = msgs.find { it.optJSONObject("poll")?.getLong("id") == pollId } ?: fail(404, "Sondage introuvable")
        val opts = votes.getValue(pollId)
        val chosen = opts[body.optString("option_id")] ?: fail(404, "Option introuvable")
        if (!m.getJSONObject("poll").optBoolean("allow_multiselect")) opts.values.forEach { it -= me.id }
        chosen += me.id
        broadcast(channelOf(m), JSONObject().put("type", "poll_update").put("poll_id", pollId))
        return ok()
    }

    private fun uploadImage(me: User, parts: Map<String, Part>): MockResponse {
        val file = parts["file"] ?: fail(400, "Fichier manquant")
        if (file.bytes.size > 8 * 1024 * 1024) fail(413, "Image trop lourde")
        val text = { k: String -> parts[k]?.bytes?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() } }
        val ch = chan(text("channel"), text("server_id")?.toLong()) ?: fail(404, "Salon introuvable")
        val name = storeFile(file)
        post(me, ch, text("content") ?: "", "image") {
            it.put("type", "image").put("url", "/cyveto/files/$name").put("filename", file.filename ?: name)
        }
        return ok()
    }

    // ---- WebSocket ----

    private fun onlineUsers() = socks.values.map { it.user }.distinct()

    private inner class SocketListener(val user: User) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            socks[webSocket] = Sock(webSocket, user)
            val online = onlineUsers()
            val presence = JSONArray().also { a -> online.forEach { a.put(userJson(it)) } }
            webSocket.send(JSONObject().put("type", "hello").put("user", userJson(user)).put("online", online.size).put("presence", presence).toString())
            val ev = JSONObject().put("type", "presence").put("online", online.size).put("user", userJson(user)).toString()
            socks.keys.filter { it !== webSocket }.forEach { it.send(ev) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val f = try { JSONObject(text) } catch (e: JSONException) { return }
            synchronized(lock) {
                frames += f
                val s = socks[webSocket] ?: return
                try { frame(s, f) } catch (e: JSONException) { }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { gone(webSocket) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(lock) { gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { gone(webSocket) }
    }

    private fun gone(ws: WebSocket) {
        val s = socks.remove(ws) ?: return
        leaveVoice(s)
        val ev = JSONObject().put("type", "presence").put("online", onlineUsers().size).toString()
        socks.keys.forEach { it.send(ev) }
    }

    private fun frame(s: Sock, f: JSONObject) {
        when (f.optString("type")) {
            "join_channel" -> { s.channel = str(f, "channel"); s.serverId = long(f, "server_id") }
            "voice_join" -> {
                val ch = chan(str(f, "channel"), long(f, "server_id"))
                if (ch == null || !ch.voice) {
                    s.ws.send(JSONObject().put("type", "voice_error").put("error", "Salon non vocal").toString()); return
                }
                leaveVoice(s)
                s.room = ch; s.peer = "peer-${++peerSeq}"
                val members = socks.values.filter { it.room === ch }
                val peers = JSONArray().also { a -> members.forEach { a.put(JSONObject().put("peerId", it.peer)) } }
                s.ws.send(JSONObject().put("type", "voice_peers").put("selfId", s.peer).put("peers", peers).toString())
                val ev = JSONObject().put("type", "voice_peer_joined").put("peer", JSONObject().put("peerId", s.peer)).toString()
                members.filter { it !== s }.forEach { it.ws.send(ev) }
            }
            "voice_leave" -> leaveVoice(s)
            "voice_signal" -> {
                val from = s.peer ?: return
                val to = socks.values.find { it.peer != null && it.peer == str(f, "to") } ?: return
                to.ws.send(JSONObject(f.toString()).put("from", from).toString())
            }
        }
    }

    private fun leaveVoice(s: Sock) {
        val room = s.room ?: return
        val peer = s.peer
        s.room = null; s.peer = null
        val rest = socks.values.filter { it.room === room }
        val peers = JSONArray().also { a -> rest.forEach { a.put(JSONObject().put("peerId", it.peer)) } }
        val ev = JSONObject().put("type", "voice_peer_left").put("peerId", peer).put("peers", peers).toString()
        rest.forEach { it.ws.send(ev) }
    }

    companion object {
        private val HHMM = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC)
    }
}

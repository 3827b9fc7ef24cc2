/*
 * Runs one job picked by an action code, on whatever thread posts it. Code 1 reads a socket JSON
 * event and routes it by its type. Presence and hello events fill UserCache. Message and image
 * events append to the open channel's list and may raise a notification. Edits, deletes and poll
 * changes reload the messages, and voice events drive the peer connections of the activity's
 * voiceManager. Code 0 scrolls a RecyclerView to the last message, code 2 hands a Typeface to a
 * font callback, and any other code resumes a coroutine continuation without a dispatch.
 */
package app.cyveto.async

import android.content.Context
import android.graphics.Typeface
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.chat.User
import app.chat.UserCache
import app.parser.MessageParser
import app.rtc.NoopSdpObserver
import app.voice.SdpCallback
import java.util.regex.Pattern
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R

class SocketEventHandler : Runnable {
    val action: Int
    /**
     * What target and activityRef hold depends on action, and run casts them to match, so each
     * constructor call must pair the code with the right argument types.
     */
    val target: Any?
    val activityRef: Any?

    constructor(activity: MainActivity, event: JSONObject) {
        action = 1
        activityRef = activity
        target = event
    }

    /**
     * Stores p1 as target and p2 as activityRef, in that order, for any action code.
     */
    constructor(p1: Any?, action: Int, p2: Any?) {
        this.action = action
        this.target = p1
        this.activityRef = p2
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun run() {
        when (action) {
            1 -> processSocketEvent(activityRef as MainActivity, target as JSONObject)
            0 -> {
                val rv = target as RecyclerView
                val activity = activityRef as MainActivity
                val adapter = activity.messagesAdapter
                val count = adapter.messages.size
                val last = count - 1
                // With an empty adapter last is -1, so position 0 is used; with 5 messages the
                // list scrolls to 4.
                val pos = if (last < 0) 0 else last
                rv.scrollToPosition(pos)
            }
            2 -> {
                val fontCallback = target as ResourcesCompat.FontCallback
                val tf = activityRef as Typeface
                fontCallback.onFontRetrieved(tf)
            }
            else -> {
                // Every action code other than 0 to 2 lands here.
                @Suppress("UNCHECKED_CAST")
                val receiver = target as CancellableContinuation<Unit>
                val argument = activityRef as CoroutineDispatcher
                // Resumes the continuation with Unit directly in the calling thread instead of
                // dispatching through argument.
                with(receiver) { argument.resumeUndispatched(Unit) }
            }
        }
    }

    private fun processSocketEvent(activity: MainActivity, event: JSONObject) {
        // Events that arrive once the activity is finishing or destroyed are dropped.
        if (activity.isDestroyed || activity.isFinishing) return
        // A missing type reads as "", which matches no branch, so such an event is ignored.
        val eventType = event.optString("type")
        when (eventType) {
            "presence" -> {
                updatePresence(event)
            }
            "message", "image" -> {
                refreshMessages(activity, event)
            }
            "message_update", "message_delete", "poll_update" -> {
                activity.loadMessages()
            }
            "hello", "voice_peers", "voice_error", "voice_signal",
            "voice_peer_left", "voice_peer_joined", "voice_peer_mute" -> {
                if (eventType == "hello") {
                    // Hello first adds every listed presence member, then applies the event's own
                    // online and user fields.
                    addPresence(event.optJSONArray("presence"))
                    updatePresence(event)
                } else {
                    // Voice events are ignored while the activity has no voice manager.
                    val vm = activity.voiceManager ?: return
                    val connections = vm.connections
                    when (eventType) {
                        "voice_peers" -> {
                            val selfId = event.optString("selfId", "")
                            // An empty selfId keeps the previous selfPeerId.
                            if (selfId.length > 0) {
                                vm.selfPeerId = selfId
                            }
                            val peers = event.optJSONArray("peers")
                            val ids = ArrayList<String>()
                            if (peers != null) {
                                for (i in 0 until peers.length()) {
                                    val peer = peers.optJSONObject(i)
                                    if (peer != null) {
                                        val pid = peer.optString("peerId")
                                        if (pid != null && pid.length > 0) {
                                            ids.add(pid)
                                        }
                                    }
                                }
                            }
                            // Offers go only to listed peers that are neither this device nor
                            // already connected, so a repeated peer list opens no duplicate
                            // connections.
                            for (pid in ids) {
                                if (pid != vm.selfPeerId && !connections.containsKey(pid)) {
                                    vm.offerTo(pid)
                                }
                            }
                            vm.updateUi()
                            // The count is every listed peer id, including this device's own id
                            // when the server lists it.
                            vm.setStatus("En vocal — ${ids.size} participant(s)", "ok")
                        }
                        "voice_error" -> {
                            val errMsg = event.optString("error", "Erreur vocal")
                            vm.setStatus(errMsg, "err")
                        }
                        "voice_signal" -> {
                            val fromId = event.optString("from")
                            val signalType = event.optString("signalType")
                            if (fromId == null || signalType == null) return
                            try {
                                val candidateData = event.optJSONObject("candidate")
                                when (signalType) {
                                    "offer" -> {
                                        // The connection is fetched or created before the
                                        // collision check, so an offer dropped below still leaves
                                        // a connection for that peer.
                                        val pc = vm.getOrCreateConnection(fromId)
                                        val selfPeer = vm.selfPeerId
                                        // On colliding offers, the side with the higher id keeps its own
                                        if (selfPeer != null &&
                                            selfPeer.compareTo(fromId) >= 0 &&
                                            vm.pending.contains(fromId)) {
                                            return
                                        }
                                        val desc = SessionDescription(
                                            SessionDescription.Type.OFFER,
                                            event.optString("sdp")
                                        )
                                        // The remote offer is applied before the answer is built,
                                        // and the connection is kept in pendingSdp under the
                                        // sender's id; the created answer goes to SdpCallback.
                                        pc.setRemoteDescription(NoopSdpObserver(), desc)
                                        vm.pendingSdp.put(fromId, pc)
                                        val answerConstraints = MediaConstraints()
                                        val onAnswer = SdpCallback(pc, vm, fromId, 1)
                                        pc.createAnswer(onAnswer, answerConstraints)
                                    }
                                    "answer" -> {
                                        val existingConn = connections.get(fromId)
                                        // An answer is applied only while this side is waiting on
                                        // its own offer, so stray or repeated answers are dropped.
                                        if (existingConn != null && existingConn.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                                            val desc = SessionDescription(
                                                SessionDescription.Type.ANSWER,
                                                event.optString("sdp")
                                            )
                                            existingConn.setRemoteDescription(NoopSdpObserver(), desc)
                                        }
                                    }
                                    "ice" -> {
                                        if (candidateData != null) {
                                            // A missing sdpMid or sdpMLineIndex falls back to "0"
                                            // or 0.
                                            val iceCand = IceCandidate(
                                                candidateData.optString("sdpMid", "0"),
                                                candidateData.optInt("sdpMLineIndex", 0),
                                                candidateData.optString("candidate")
                                            )
                                            val targetConn = connections.get(fromId)
                                            // Candidates for peers with no connection are
                                            // discarded.
                                            targetConn?.addIceCandidate(iceCand)
                                        }
                                    }
                                }
                            } catch (ex: Exception) {
                                // Any failure in the signalling calls is shown as an error status
                                // instead of escaping run.
                                vm.setStatus("Erreur WebRTC: " + ex.message, "err")
                            }
                        }
                        "voice_peer_left" -> {
                            val leftId = event.optString("peerId")
                            leftId?.let { vm.closeConnection(it) }
                            vm.updateUi()
                        }
                        "voice_peer_mute" -> {
                            // Only the UI is refreshed; the mute payload itself is not read here.
                            vm.updateUi()
                        }
                        "voice_peer_joined" -> {
                            val peerObj = event.optJSONObject("peer")
                            if (peerObj != null) {
                                val pid = peerObj.optString("peerId")
                                if (pid != null &&
                                    pid != vm.selfPeerId &&
                                    !connections.containsKey(pid)) {
                                    // Same rule as for the peer list: skip this device and peers
                                    // that are already connected.
                                    vm.offerTo(pid)
                                }
                            }
                            vm.updateUi()
                        }
                    }
                }
            }
        }
    }

    private fun updatePresence(event: JSONObject) {
        val onlineCount = event.optInt("online", -1)
        if (onlineCount >= 0) {
            synchronized(UserCache) {
            }
        }
        // Each field missing from the user object is passed as null, and addUserIfValid decides
        // whether the user is stored.
        val userObj = event.optJSONObject("user")
        if (userObj != null) {
            UserCache.addUserIfValid(
                userObj.optString("user_id", null),
                userObj.optString("username", null),
                userObj.optString("avatar_url", null)
            )
        }
    }

    private fun addPresence(presenceArray: JSONArray?) {
        // The whole batch is added while holding the UserCache lock.
        synchronized(UserCache) {
            if (presenceArray != null) {
                for (i in 0 until presenceArray.length()) {
                    val member = presenceArray.optJSONObject(i)
                    if (member != null) {
                        val uid = member.optString("user_id", "")
                        val uname = member.optString("username", "")
                        // Members with a blank id or blank username are skipped.
                        if (!uid.isBlank() && !uname.isBlank()) {
                            UserCache.addUser(User(uid, uname, member.optString("avatar_url", null)))
                        }
                    }
                }
            }
        }
    }

    private fun refreshMessages(activity: MainActivity, event: JSONObject) {
        val innerMsg = event.optJSONObject("message")
        if (innerMsg != null) {
            val evtType = event.optString("type")
            if (evtType == "image") {
                // The outer event type is copied onto the inner message, so the parser sees the
                // image type on the message itself.
                innerMsg.put("type", "image")
            }
        }
        if (innerMsg == null) return

        // A missing channel defaults to the open channel, and a missing or null server_id defaults
        // to the activity's server. A message without both fields therefore counts as belonging to
        // the open view.
        val msgChannel = innerMsg.optString("channel", activity.currentChannel ?: "")
        var msgServerId: Long? = null
        if (innerMsg.has("server_id") && !innerMsg.isNull("server_id")) {
            msgServerId = innerMsg.optLong("server_id")
        } else {
            msgServerId = activity.serverId
        }
        if (msgChannel == activity.currentChannel && msgServerId == activity.serverId) {
            val wrapper = JSONObject()
            // The single message is wrapped as {"messages":[msg]} so the list parser can be
            // reused; only its first result is added.
            wrapper.put("messages", JSONArray().put(innerMsg))
            val parsed = MessageParser.parse(wrapper)
            if (!parsed.isEmpty()) {
                val newMsg = parsed.first()
                val adapter = activity.messagesAdapter
                adapter.addMessage(newMsg)
                val list = activity.findViewById<RecyclerView>(R.id.messagesList)
                val lastPos = adapter.messages.size - 1
                list.scrollToPosition(lastPos)
            }
        }
        // Notification is still considered for messages from other channels or servers.
        notifyIfNeeded(activity, innerMsg)
    }

    private fun notifyIfNeeded(activity: MainActivity, event: JSONObject) {
        if (activity.isDestroyed || activity.isFinishing) return
        val state = activity.lifecycle.currentState
        // Notifications are raised only while the activity is below STARTED, that is, not on
        // screen.
        if (state.isAtLeast(Lifecycle.State.STARTED)) return

        val prefs = activity.getSharedPreferences("cyveto_prefs", Context.MODE_PRIVATE)
        val allowAll = prefs.getBoolean("notif_all", false)
        val allowMentions = prefs.getBoolean("notif_mentions", true)
        // By default "all" is off and "mentions" is on; with both off nothing is posted.
        if (!allowAll && !allowMentions) return

        val content = event.optString("content", "")
        val username = event.optString("username", "?")
        val currentUser = UserCache.currentUser
        val selfId = if (currentUser != null) currentUser.userId else null
        val selfUsername = if (currentUser == null) emptySet<String>() else setOf(currentUser.username.lowercase())
        val isMention = isMention(content, selfId, selfUsername)

        // With only mentions allowed, a message that is not a mention stops here.
        if (!allowAll && !(allowMentions && isMention)) return
        // The user's own messages never notify.
        if (event.optString("user_id") == selfId) return

        val title = if (isMention) "$username t'a mentionné" else username
        val notifBuilder = NotificationCompat.Builder(activity, "cyveto_msgs")
        notifBuilder.setSmallIcon(R.drawable.ic_send)
        notifBuilder.setContentTitle(title)
        notifBuilder.setContentText(content.take(120))
        notifBuilder.setAutoCancel(true)

        try {
            val manager = NotificationManagerCompat.from(activity)
            // The id is the low 16 bits of the clock, 0 to 65535, so a new notice replaces an
            // older one only when the ids collide. A SecurityException from posting is swallowed.
            manager.notify(System.currentTimeMillis().toInt() and 0xFFFF, notifBuilder.build())
        } catch (ignored: SecurityException) {}
    }

    private fun isMention(content: String, selfId: String?, selfUsername: Set<String>): Boolean {
        // Matches "<@id>" or "<@!id>" for the current user's id. With no signed-in user the id
        // part becomes "~".
        val mentionPattern = Pattern.compile("<@!?(" + (selfId ?: "~") + ")>")
        val matcher = mentionPattern.matcher(content)
        if (matcher.find()) return true

        // Finds "@name" at the start or after whitespace, taking up to 32 name characters. "hi
        // @Bob" matches a user whose lowercased name is "bob".
        val plainMentionRegex = Regex("(?:^|\\s)@([A-Za-z0-9._\\-]{1,32})")
        val results = plainMentionRegex.findAll(content)
        var matched = false
        for (match in results) {
            val found = match.groupValues[1].lowercase()
            if (selfUsername.contains(found)) {
                matched = true
                break
            }
        }
        if (matched) return true

        // "@everyone" and "@here" count anywhere in the text, even inside a longer word.
        if (content.contains("@everyone") || content.contains("@here")) return true

        return false
    }
}

/*
 * Robolectric tests of MainActivity's voice calls against the server's websocket signalling. Bob
 * is a second websocket client that records every JSON frame, so offers, answers and ICE
 * candidates relayed as voice_signal can be checked from his side. Each test opens the vocal
 * channel, grants RECORD_AUDIO and taps join, then inspects voiceManager's connections and the
 * frames the server received. Steps depend on order: a channel must be open and joined before
 * signals flow, and each asynchronous step is passed with waitFor before the next.
 */
package yt.xem.cyveto

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.voice.PeerObserver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.SignalingState.HAVE_LOCAL_OFFER
import org.webrtc.PeerConnection.SignalingState.STABLE

class VoiceTest : ChatTestBase() {
    /** Bob's own socket, logged in through verify-code. */
    private inner class Bob {
        /**
         * OkHttp delivers messages on its own thread while the test thread reads, hence a
         * copy-on-write list.
         */
        val got = CopyOnWriteArrayList<JSONObject>()
        /**
         * Logged in through clientAs with its own code, so the server treats Bob as a separate
         * user.
         */
        val ws: WebSocket = clientAs("654321").newWebSocket(Request.Builder().url(server.baseUrl + "/cyveto/ws").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text) }
        })

        fun join() = ws.send("""{"type":"voice_join","channel":"vocal"}""")
        /**
         * Every signal goes to peer-1, the activity's id when it joined before Bob.
         */
        fun signal(type: String, key: String, v: Any) = ws.send(JSONObject().put("type", "voice_signal").put("to", "peer-1").put("signalType", type).put(key, v).toString())
        /**
         * Waits for any frame of that signalType, then returns the latest one.
         */
        fun await(type: String): JSONObject {
            waitFor("bob's $type") { got.any { it.optString("signalType") == type } }
            return got.last { it.optString("signalType") == type }
        }
    }

    /**
     * Creates and binds a row for the slug directly from the adapter and clicks its name, skipping
     * the drawer; it returns once exactly one socket is in that channel.
     */
    private fun MainActivity.open(slug: String) {
        val rv = findViewById<RecyclerView>(R.id.channelsList)
        val vh = channelsAdapter.onCreateViewHolder(rv, 0)
        channelsAdapter.onBindViewHolder(vh, channels.indexOfFirst { it.slug == slug })
        vh.itemView.findViewById<View>(R.id.channelName).performClick()
        waitFor(slug) { server.socketsIn(slug) == 1 }
    }

    private fun MainActivity.join() {
        // The permission is granted before the click, so join goes ahead without a prompt.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        findViewById<View>(R.id.voiceJoin).performClick()
        // Joining is complete only once the server has also assigned a self peer id.
        waitFor("the voice peers") { voiceManager!!.joined && voiceManager!!.selfPeerId != null }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun sent(type: String) = server.received().filter { it.optString("type") == type }
    /**
     * Builds an incoming signal whose sdp "v=0 <from>" names its sender, so remote descriptions
     * can be traced back.
     */
    private fun ev(type: String, from: String) = JSONObject().put("type", "voice_signal").put("from", from).put("signalType", type).put("sdp", "v=0 $from")

    /** Join, offer to a second client, answer and ICE both ways, its offer answered, status shown. */
    @Test
    fun callWithSecondClient() {
        val a = loggedIn()
        a.open("vocal")
        assertTrue(a.shown(R.id.voiceBarInclude))
        a.join()
        assertEquals("vocal", sent("voice_join").single().getString("channel"))
        // After joining, Join hides while Mute and Hang up show.
        assertEquals(listOf(false, true, true), listOf(R.id.voiceJoin, R.id.voiceMute, R.id.voiceHangup).map { a.shown(it) })
        assertEquals("En vocal — 1 participant(s)", a.text(R.id.voiceStatus))
        val bob = Bob()
        bob.join()
        val offer = bob.await("offer")
        assertEquals("peer-1", offer.getString("from"))
        assertTrue(offer.getString("sdp").isNotBlank())
        val ice = bob.await("ice").getJSONObject("candidate")
        assertEquals(setOf("candidate", "sdpMid", "sdpMLineIndex"), ice.keys().asSequence().toSet())
        assertTrue(ice.getString("candidate").startsWith("candidate:"))
        // peer-2 is Bob's id, as the activity joined first as peer-1.
        val pc = a.voiceManager!!.connections.getValue("peer-2")
        bob.signal("answer", "sdp", "v=0 bob")
        // Applying Bob's answer to the local offer returns the connection to STABLE.
        waitFor("the answer") { pc.signalingState() == STABLE }
        assertEquals("Connecté (1 en vocal)", a.text(R.id.voiceStatus))
        assertEquals("1 participant(s)", a.text(R.id.voicePeers))
        val cand = JSONObject().put("candidate", "candidate:bob").put("sdpMid", "0").put("sdpMLineIndex", 0)
        bob.signal("ice", "candidate", cand)
        waitFor("bob's ICE") { pc.remoteCandidates.any { it.sdp == "candidate:bob" && it.sdpMid == "0" } }
        // Bob now offers, and the activity must answer from peer-1 and take his offer as the
        // remote description.
        bob.signal("offer", "sdp", "v=0 bob offer")
        assertEquals("peer-1", bob.await("answer").getString("from"))
        assertEquals("v=0 bob offer", pc.remoteDescription.description)
    }

    /** A connection change from WebRTC's thread shows, mute toggles the track and label, hang up leaves and closes every connection, a text channel leaves the call. */
    @Test
    fun muteHangUpAndLeave() {
        val a = loggedIn()
        a.open("vocal")
        a.join()
        val vm = a.voiceManager!!
        // The server announces a new peer, and the activity is expected to send it an offer.
        server.sendToSockets(JSONObject().put("type", "voice_peer_joined").put("peer", JSONObject().put("peerId", "peer-7")))
        waitFor("the offer") { sent("voice_signal").any { it.optString("to") == "peer-7" } }
        val pc = vm.connections.getValue("peer-7")
        // WebRTC reports a state change on its own signaling thread.
        CompletableFuture.runAsync { PeerObserver(vm, "peer-7").onConnectionChange(PeerConnection.PeerConnectionState.DISCONNECTED) }.get()
        waitFor("the unstable status") { a.text(R.id.voiceStatus) == "Connexion instable…" }
        val mute = a.findViewById<TextView>(R.id.voiceMute)
        mute.performClick()
        // The first tap disables the track and relabels the button; the second reverses both.
        assertEquals(false to "Réactiver", vm.audioTrack!!.enabled() to mute.text.toString())
        mute.performClick()
        assertEquals(true to "Muet", vm.audioTrack!!.enabled() to mute.text.toString())
        a.findViewById<View>(R.id.voiceHangup).performClick()
        // Hang up disposes and clears the connections at once, while voice_leave is sent
        // asynchronously.
        assertTrue(pc.disposed && vm.connections.isEmpty() && a.shown(R.id.voiceJoin))
        waitFor("voice_leave") { sent("voice_leave").size == 1 }
        a.join()
        // Rejoining, then opening a text channel, must leave the call and send a second
        // voice_leave.
        a.open("general")
        assertFalse(vm.joined || a.shown(R.id.voiceBarInclude))
        waitFor("second voice_leave") { sent("voice_leave").size == 2 }
    }

    /** Branches: voice_peers offers to those present; on colliding offers the lower id yields; stray answers are ignored. */
    @Test
    fun collisionsAndStrayAnswers() {
        val bob = Bob()
        bob.join()
        // Bob joins first, so the activity's voice_peers lists him and it offers to peer-1.
        waitFor("bob in the call") { bob.got.any { it.optString("type") == "voice_peers" } }
        val a = loggedIn()
        a.open("vocal")
        a.join()
        val vm = a.voiceManager!!
        assertEquals("peer-2", vm.selfPeerId)
        assertEquals(mapOf("peer-1" to HAVE_LOCAL_OFFER), vm.connections.mapValues { it.value.signalingState() })
        bob.await("offer")
        // peer-0 and peer-3 are added to pending before their offers arrive.
        vm.pending += listOf("peer-0", "peer-3")
        // The activity is peer-2: the offer from lower peer-0 is not answered, peer-3's is, and
        // the answer from unknown peer-9 is dropped.
        for (e in listOf(ev("offer", "peer-0"), ev("answer", "peer-9"), ev("offer", "peer-3"))) server.sendToSockets(e)
        waitFor("the answer to peer-3") { sent("voice_signal").any { it.optString("to") == "peer-3" } }
        assertTrue(sent("voice_signal").none { it.optString("to") == "peer-0" })
        // peer-0 still gets a connection, but its offer is never applied.
        assertNull(vm.connections.getValue("peer-0").remoteDescription)
        // The stray answer creates no connection and sets no error status.
        assertFalse("peer-9" in vm.connections || a.text(R.id.voiceStatus).startsWith("Erreur"))
        server.sendToSockets(ev("answer", "peer-3"))
        // The ICE event is copied through its string form, and its candidate carries only a
        // "candidate" key, with no sdpMid or index.
        server.sendToSockets(JSONObject(ev("ice", "peer-3").toString()).put("candidate", JSONObject().put("candidate", "c3")))
        val pc3 = vm.connections.getValue("peer-3")
        waitFor("peer-3's ICE") { pc3.remoteCandidates.isNotEmpty() }
        assertEquals("v=0 peer-3", pc3.remoteDescription.description)
    }
}

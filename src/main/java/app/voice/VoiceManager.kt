/*
 * Keeps the state of one voice room: a lazily built WebRTC factory, one shared local audio track,
 * one PeerConnection per remote peer id, and the joined and muted flags that drive the join, mute
 * and hang-up buttons. Connections are made on demand by getOrCreateConnection and offered with
 * offerTo, whose SdpCallback later clears the pending mark. closeConnection and leave tear
 * connections down. The UI and status methods do nothing while no signaling is attached.
 */
package app.voice

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R
import java.util.HashMap
import java.util.HashSet

/**
 * Gère la room vocale (mesh WebRTC simple, P2P via le signaling de l'app).
 */
class VoiceManager(val activity: MainActivity) {
    var signaling: VoiceSignaling? = null
    var factory: PeerConnectionFactory? = null
    var joined: Boolean = false
    var muted: Boolean = false
    var audioTrack: AudioTrack? = null
    var audioSource: AudioSource? = null
    /**
     * Peer id to live connection; its size is the participant count shown in the UI.
     */
    val connections: HashMap<String, PeerConnection> = HashMap()
    /**
     * Peer ids whose offer is being created; cleared by SdpCallback, by a failed offerTo, or by
     * closeConnection.
     */
    val pending: HashSet<String> = HashSet()
    /**
     * Removed by SdpCallback once an answer is created or fails, and by closeConnection.
     */
    val pendingSdp: HashMap<String, PeerConnection> = HashMap()
    var selfPeerId: String? = null

    val iceServers = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
    )

    /**
     * Returns null and changes nothing when no signaling is attached.
     */
    fun setStatus(text: String, kind: String): Unit? {
        val signaling = signaling ?: return null
        signaling.view.findViewById<TextView>(R.id.voiceStatus).text = text
        return Unit
    }


    fun updateUi(): Unit? {
        val signaling = signaling ?: return null
        val peers = connections.size
        val view = signaling.view
        view.findViewById<TextView>(R.id.voicePeers).text = if (joined) "$peers participant(s)" else ""
        view.findViewById<Button>(R.id.voiceJoin).visibility = if (joined) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.voiceMute).visibility = if (joined) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.voiceHangup).visibility = if (joined) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.voiceMute).text = if (muted) "Réactiver" else "Muet"
        return Unit
    }

    fun closeConnection(peerId: String) {
        // An unknown peer id leaves the collections unchanged and only refreshes the UI.
        connections.remove(peerId)?.dispose()
        pending.remove(peerId)
        pendingSdp.remove(peerId)
        updateUi()
    }

    fun leave() {
        joined = false
        muted = false
        signaling?.send("__voice_leave__", "voice_leave", JSONObject())
        // Keys are copied to a list first because closeConnection removes entries from connections
        // during the loop.
        connections.keys.toList().forEach { closeConnection(it) }
        updateUi()
        setStatus("Appel terminé", "")
    }

    fun ensureFactory() {
        // The factory initialisation runs only on the first call; later calls return at once.
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(activity)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    fun getOrCreateAudioTrack(): AudioTrack {
        ensureFactory()
        if (audioTrack == null) {
            val c = MediaConstraints()
            c.mandatory.add(MediaConstraints.KeyValuePair("echoCancellation", "true"))
            c.mandatory.add(MediaConstraints.KeyValuePair("noiseSuppression", "true"))
            c.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            audioSource = factory!!.createAudioSource(c)
            audioTrack = factory!!.createAudioTrack("audio0", audioSource)
            // A track created while muted starts disabled; this single track is reused by every
            // connection.
            audioTrack!!.setEnabled(!muted)
        }
        return audioTrack!!
    }

    fun getOrCreateConnection(peerId: String): PeerConnection {
        // Returns the existing connection, so repeated calls for one peer never add the audio
        // track twice.
        connections[peerId]?.let { return it }
        ensureFactory()
        val rtc = PeerConnection.RTCConfiguration(iceServers)
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        val pc = factory!!.createPeerConnection(rtc, PeerObserver(this, peerId))
            ?: throw IllegalStateException("PeerConnection indisponible")
        // Each connection sends the shared local track under the stream id cyveto.
        pc.addTrack(getOrCreateAudioTrack(), listOf("cyveto"))
        connections[peerId] = pc
        return pc
    }

    fun offerTo(peerId: String) {
        try {
            val pc = getOrCreateConnection(peerId)
            pending.add(peerId)
            val sdp = SdpCallback(pc, this, peerId, type = 0)
            pc.createOffer(sdp, MediaConstraints())
        } catch (_: Exception) {
            pending.remove(peerId)
        }
    }

}

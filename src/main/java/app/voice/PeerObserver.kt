package app.voice

import android.content.Context
import android.media.AudioManager
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

class PeerObserver(private val manager: VoiceManager, private val peerId: String) :
    PeerConnection.Observer {

    /**
     * Each local candidate goes to peerId as an "ice" message with sdpMid and sdpMLineIndex so the
     * remote side can rebuild the IceCandidate.
     */
    override fun onIceCandidate(candidate: IceCandidate) {
        manager.signaling?.send(peerId, "ice", JSONObject()
            .put("candidate", candidate.sdp)
            .put("sdpMid", candidate.sdpMid)
            .put("sdpMLineIndex", candidate.sdpMLineIndex))
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
    /**
     * Every arriving remote stream has its audio enabled and switches output to the speakerphone.
     */
    override fun onAddStream(stream: MediaStream) {
        // Force le routage sur le haut‑parleur.
        stream.audioTracks.forEach { it.setEnabled(true) }
        val am = manager.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.isSpeakerphoneOn = true
    }
    override fun onRemoveStream(stream: MediaStream?) = Unit
    override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
    override fun onDataChannel(channel: DataChannel?) = Unit
    override fun onRenegotiationNeeded() = Unit
    /**
     * FAILED and CLOSED both dispose the connection through closeConnection; the UI is refreshed
     * after every state change, including ignored ones. The change comes on WebRTC's signaling
     * thread, so it is handled on the UI thread.
     */
    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) = manager.activity.runOnUiThread {
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED ->
                manager.setStatus("Connecté (${manager.connections.size} en vocal)", "ok")
            PeerConnection.PeerConnectionState.FAILED,
            PeerConnection.PeerConnectionState.CLOSED ->
                manager.closeConnection(peerId)
            PeerConnection.PeerConnectionState.DISCONNECTED ->
                manager.setStatus("Connexion instable…", "")
            else -> Unit
        }
        manager.updateUi()
    }
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
    /** Under unified plan a remote stream arrives here, never through onAddStream. */
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        streams?.forEach { onAddStream(it) }
    }
}

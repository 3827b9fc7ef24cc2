/*
 * Receives the result of creating an offer (type 0) or an answer (any other type) for one peer. On
 * success it applies the description locally, clears the peer from the matching pending collection
 * and sends the SDP text through signaling as offer or answer. On failure it only clears that
 * pending entry. Results of setting a description are ignored.
 */
package app.voice

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import app.rtc.NoopSdpObserver

class SdpCallback(
    private val connection: PeerConnection,
    private val manager: VoiceManager,
    private val peerId: String,
    private val type: Int
) : SdpObserver {

    override fun onCreateSuccess(sdp: SessionDescription) {
        when (type) {
            0 -> {
                // The description is sent right after this call, without waiting for the set to
                // complete.
                connection.setLocalDescription(NoopSdpObserver(), sdp)
                manager.pending.remove(peerId)
                manager.signaling?.send(peerId, "offer", JSONObject().put("sdp", sdp.description))
            }
            else -> {
                connection.setLocalDescription(NoopSdpObserver(), sdp)
                manager.pendingSdp.remove(peerId)
                manager.signaling?.send(peerId, "answer", JSONObject().put("sdp", sdp.description))
            }
        }
    }

    override fun onCreateFailure(error: String?) {
        when (type) {
            0 -> manager.pending.remove(peerId)
            else -> manager.pendingSdp.remove(peerId)
        }
    }

    override fun onSetSuccess() = when (type) {
        1 -> Unit
        else -> Unit
    }

    override fun onSetFailure(error: String?) = when (type) {
        1 -> Unit
        else -> Unit
    }
}

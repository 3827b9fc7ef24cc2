package app.rtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * An SdpObserver that ignores every result, for descriptions whose outcome needs no action.
 */
class NoopSdpObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) = Unit
    override fun onSetFailure(error: String?) = Unit
}

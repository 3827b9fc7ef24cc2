package app.voice

import android.view.View
import app.chat.GatewayClient
import org.json.JSONObject

/**
 * Carries the voice signalling over the gateway. view is the voice bar. "__voice_join__" and
 * "__voice_leave__" are control messages; any other `to` is a peer id.
 */
class VoiceSignaling(val view: View, private val gateway: () -> GatewayClient?) {

    fun send(to: String, type: String, payload: JSONObject): Boolean {
        val message = if (to == "__voice_join__" || to == "__voice_leave__") {
            JSONObject(payload.toString()).put("type", type)
        } else {
            val signal = JSONObject().put("type", "voice_signal").put("to", to).put("signalType", type)
            // ICE goes nested as "candidate", the shape the receiver reads.
            if (type == "ice") signal.put("candidate", payload) else signal.put("sdp", payload.optString("sdp"))
        }
        return gateway()?.send(message) ?: false
    }
}

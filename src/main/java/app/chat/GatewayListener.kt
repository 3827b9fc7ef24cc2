/*
 * Drives the gateway socket's lifecycle: on open it rejoins the remembered channel, each text
 * frame reaches the handler as JSON, and a failure leads to a reconnect.
 */
package app.chat

import android.os.Handler
import android.os.Looper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class GatewayListener(val gateway: GatewayClient) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        gateway.channel?.let { channel ->
            gateway.joinChannel(channel, gateway.serverId)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            gateway.handler(JSONObject(text))
        } catch (ignored: Exception) {
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (!gateway.closed) {
            // The reconnect is posted to the main thread after 2500 ms; onClosed posts none.
            Handler(Looper.getMainLooper()).postDelayed({ gateway.connect() }, 2500)
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
    }
}

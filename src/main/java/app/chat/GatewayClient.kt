/*
 * Keeps the live WebSocket to the chat gateway, opened on the REST client's OkHttpClient so it
 * shares that client's cookie jar and timeouts. connect opens a socket whose GatewayListener
 * passes each incoming event to handler and reconnects after a failure. joinChannel records the
 * channel and server before sending, so a reopened socket can rejoin them.
 */
package app.chat

import app.cyveto.async.ChannelEventHandler
import app.cyveto.async.ImageLoaderProvider
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

class GatewayClient(
    restClient: RestClient,
    imageLoaderProvider: ImageLoaderProvider,
    secondaryImageLoaderProvider: ImageLoaderProvider,
    val handler: ChannelEventHandler
) {

    val client = restClient.client
    val url = restClient.baseUrl + "/cyveto/ws"
    var socket: WebSocket? = null
    var closed = false
    var channel: String? = null
    var serverId: Long? = null

    fun connect() {
        // Resetting closed lets a later failure schedule a reconnect again.
        closed = false
        val request = Request.Builder()
            .url(url)
            .build()
        socket = client.newWebSocket(
            request,
            GatewayListener(this)
        )
    }

    fun send(message: JSONObject): Boolean {
        // Returns false when there is no socket yet or sending throws; otherwise it returns
        // WebSocket.send's own result.
        val ws = socket ?: return false
        return try {
            ws.send(message.toString())
        } catch (e: Exception) {
            false
        }
    }

    fun joinChannel(channel: String, serverId: Long?) {
        this.channel = channel
        this.serverId = serverId
        val payload = JSONObject()
            .put("type", "join_channel")
            .put("channel", channel)
        if (serverId != null) {
            payload.put("server_id", serverId)
        }
        send(payload)
    }
}

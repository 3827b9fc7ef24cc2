/*
 * Runs a deferred action whose target type depends on caseId. Neither branch actually suspends.
 */
package app.cyveto.async

import android.widget.Button
import app.chat.GatewayClient
import yt.xem.cyveto.MainActivity

// caseId 0 replaces the activity's gateway connection, any other value re-enables the button.
internal class ReconnectGatewayJob(
    private val caseId: Int,
    private val target: Any,
) {
    suspend fun run() {
        when (caseId) {
            0 -> reconnect(target as MainActivity)
            else -> (target as Button).isEnabled = true
        }
    }

    private fun reconnect(activity: MainActivity) {
        // The old client is marked closed, its socket is closed with the normal-closure code 1000,
        // and the reference is cleared.
        activity.gateway?.let { old -> old.closed = true; old.socket?.close(1000, "bye"); old.socket = null }
        // The new gateway sends socket events through ChannelEventHandler case 1 and connects at
        // once.
        activity.gateway = GatewayClient(
            activity.client!!,
            ImageLoaderProvider(0),
            ImageLoaderProvider(0),
            ChannelEventHandler(activity, 1)
        ).also { it.connect() }
    }
}

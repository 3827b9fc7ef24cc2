package app.cyveto.async

import androidx.recyclerview.widget.RecyclerView
import app.parser.MessageParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R

// Coroutine bodies run for MainActivity; caseIndex selects which one.
class ChatSyncTask(private val activity: MainActivity, private val caseIndex: Int) {

    suspend fun run(): Any? {
        return when (caseIndex) {
            0 -> activity.client!!.get("/cyveto/api/channels" + (activity.serverId?.let { "?server_id=$it" } ?: ""))
            1 -> activity.client!!.get("/cyveto/api/me")
            2 -> activity.client!!.get("/cyveto/api/servers/list")
            3 -> activity.client!!.get("/cyveto/api/emojis")
            4 -> {
                activity.loadSidebar(); activity.loadHeader()
                withContext(Dispatchers.Main) { ReconnectGatewayJob(0, activity).run() }
                Unit
            }
            else -> {
        // Polling du channel courant : une sync immédiate, puis toutes ~4s tant que le polling est actif.
        while (true) {
            val channel = activity.currentChannel
            if (channel != null) {
                try {
                    val data = withContext(Dispatchers.IO) { activity.client!!.getMessages(channel, activity.serverId) }
                    val parsed = MessageParser.parse(data)
                    val latest = parsed.lastOrNull()
                    // Replaces the list only when the newest id differs from the adapter's newest
                    // id (0 when the adapter is empty). An empty result always clears it.
                    if (latest == null || latest.id != (activity.messagesAdapter.messages.lastOrNull()?.id ?: 0L)) {
                        activity.messagesAdapter.messages.clear()
                        activity.messagesAdapter.messages.addAll(parsed)
                        activity.messagesAdapter.notifyDataSetChanged()
                        // Scrolls to the last index, coerced to 0 so an empty list gives position
                        // 0, not -1.
                        activity.findViewById<RecyclerView>(R.id.messagesList).scrollToPosition((parsed.size - 1).coerceAtLeast(0))
                    }
                } catch (e: CancellationException) {
                    // Cancellation must propagate to end the loop. Other failures are dropped, and
                    // polling retries on the next round.
                    throw e
                } catch (_: Exception) {
                }
            }
            // Checked after the sync, so one sync always runs even when polling is off.
            if (!activity.polling) break
            delay(4000)
        }
        Unit
    }
        }
    }
}

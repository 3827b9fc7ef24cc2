/*
 * Sends a reaction for one message and reports the outcome in a toast. Any caseIndex other than 0
 * runs a new instance with case 0 on the IO dispatcher for the PUT request, then reloads messages
 * on success.
 */
package app.cyveto.async

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import yt.xem.cyveto.MainActivity

// Sends a 👍 reaction to a message; caseIndex selects the request or the UI wrapper around it.
class ReactionSendTask(private val activity: MainActivity, private val messageId: Long, private val caseIndex: Int) {

    suspend fun run(): Any? {
        return when (caseIndex) {
            0 -> activity.client!!.sendWithRetry("PUT", "/cyveto/api/message/react", JSONObject().put("id", messageId).put("emoji", "👍"))
            else -> {
                try {
                    // An exception from the request skips the success toast and the reload.
                    withContext(Dispatchers.IO) { ReactionSendTask(activity, messageId, 0).run() }
                    Toast.makeText(activity, "Réagi 👍", Toast.LENGTH_SHORT).show()
                    // Re-charge le channel courant.
                    activity.loadMessages()
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine is not reported as a refused
                    // reaction.
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(activity, "React refusée: ${e.message}", Toast.LENGTH_SHORT).show()
                }
                Unit
            }
        }
    }
}

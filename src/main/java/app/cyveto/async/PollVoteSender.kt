package app.cyveto.async

import android.widget.Toast
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yt.xem.cyveto.MainActivity

/**
 * Envoie un vote de sondage via RestClient.sendWithRetry, puis recharge le channel.
 */
class PollVoteSender(
    private val activity: MainActivity,
    private val pollId: Long,
    private val optionId: String,
) {

    suspend fun run() {
        try {
            withContext(Dispatchers.IO) {
                activity.client!!.sendWithRetry(
                    "POST",
                    "/cyveto/api/polls/vote",
                    JSONObject().put("poll_id", pollId).put("option_id", optionId),
                )
            }
            Toast.makeText(activity, "Vote enregistré 🗳️", Toast.LENGTH_SHORT).show()
            activity.loadMessages()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(activity, "Vote refusé: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

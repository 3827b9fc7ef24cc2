package app.cyveto.async

import android.widget.Toast
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yt.xem.cyveto.MainActivity

/**
 * Envoie une interaction au serveur via RestClient.sendWithRetry.
 *
 * Réseau pur en IO ; le feedback Toast reste côté main.
 */
class InteractionSender(
    private val activity: MainActivity,
    private val messageId: Long,
    private val customId: String,
) {

    /** Réseau pur : POST l'interaction. IO. */
    private suspend fun sendInteraction() = withContext(Dispatchers.IO) {
        // The body carries both ids. Any value sendWithRetry returns is ignored.
        activity.client!!.sendWithRetry(
            "POST",
            "/cyveto/api/interactions",
            JSONObject().put("message_id", messageId).put("custom_id", customId),
        )
    }

    /** Pipeline complet : envoi IO → feedback Toast sur le main. */
    suspend fun run() {
        try {
            sendInteraction()
            // This is reached only if sendInteraction returned without throwing. run() resumes on
            // the caller's dispatcher for the Toast.
            Toast.makeText(activity, "C'est envoyé au bot ✨", Toast.LENGTH_SHORT).show()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // Ne pas retarder l'annulation structurée de la coroutine.
        } catch (e: Exception) {
            // Any other exception becomes a short Toast with its message. Nothing is rethrown, so
            // the caller never sees the failure.
            Toast.makeText(activity, "Interaction refusée: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

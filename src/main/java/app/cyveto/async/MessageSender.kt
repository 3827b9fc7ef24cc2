package app.cyveto.async

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R
import app.parser.MessageParser

/**
 * Envoie un message via RestClient.sendWithRetry.
 *
 * Réseau pur en IO ; l'append dans l'adapter + scroll + Toast restent côté
 * main une fois la coroutine reprise.
 */
class MessageSender(
    private val activity: MainActivity,
    private val content: String,
    private val channel: String,
) {

    /** Réseau pur : POST le message. Retourne le JSONObject ; le parsing dans
     *  un modèle typé est fait par l'appelant. IO. */
    private suspend fun sendMessage(): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("content", content)
            .put("channel", channel)
        // server_id is added only when serverId is non-null. Otherwise the key is absent from the
        // body.
        activity.serverId?.let { body.put("server_id", it) }
        activity.client!!.sendWithRetry("POST", "/cyveto/api/messages", body)
    }

    /** Pipeline complet : envoi IO → parse → append + scroll sur le main. */
    suspend fun run() {
        try {
            val json = sendMessage()
            val node = json.optJSONObject("message")
            // If the response has no "message" object, nothing is appended and no error is shown.
            if (node != null) {
                // The single node is wrapped as {"messages": [node]} so the same parser used for
                // refreshMessages can read it.
                val wrapper = JSONObject()
                    .put("messages", JSONArray().put(node))
                val messages = MessageParser.parse(wrapper)
                // If parsing yields an empty list, nothing is appended and no error is shown.
                if (messages.isNotEmpty()) {
                    val adapter = activity.messagesAdapter
                    adapter.addMessage(messages.first())
                    activity.findViewById<RecyclerView>(R.id.messagesList)
                        .scrollToPosition(adapter.messages.size - 1)
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // Ne pas retarder l'annulation structurée de la coroutine.
        } catch (e: Exception) {
            Toast.makeText(activity, "Envoi refusé: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

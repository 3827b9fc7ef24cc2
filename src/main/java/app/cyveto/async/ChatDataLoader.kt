package app.cyveto.async

import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.RestClient
import app.parser.MessageParser
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R

/**
 * Charge les données réseau du chat : messages et profil depuis le REST.
 *
 * Le réseau passe en IO ; le parsing et le rendu (adapter, scroll, profil)
 * se font ensuite hors IO.
 */
class ChatDataLoader(
    private val activity: MainActivity,
    private val target: String,
) {

    /** Réseau pur : messages bruts pour [target]. Retourne le JSONObject ; le
     *  parsing dans un modèle typé est fait par l'appelant. */
    private suspend fun fetchMessages(): JSONObject =
        activity.client!!.getMessages(target, activity.serverId)

    /** Pipeline messages complet : fetch IO (réseau) → parse → rendu.
     *  Met à jour l'adapter, le scroll et l'indicateur de chargement. */
    suspend fun refreshMessages() {
        try {
            // Only the fetch runs on IO. The rest resumes on the caller's dispatcher, which must
            // be the main thread because the adapter and views are touched.
            val json = withContext(Dispatchers.IO) { fetchMessages() }
            val messages = MessageParser.parse(json)
            val adapter = activity.messagesAdapter
            // Clear then addAll replaces the whole list, so an empty response leaves the list
            // empty.
            adapter.messages.clear()
            adapter.messages.addAll(messages)
            adapter.notifyDataSetChanged()
            // With no messages, size - 1 is -1, so it is clamped to 0. For example, 0 messages
            // gives 0 and 5 messages gives 4.
            activity.findViewById<RecyclerView>(R.id.messagesList)
                .scrollToPosition((adapter.messages.size - 1).coerceAtLeast(0))
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrow cancellation so the generic catch below does not swallow it. The finally
            // block still stops the indicator.
            throw e
        } catch (e: Exception) {
            Toast.makeText(activity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // L'indicateur de rafraîchissement s'arrête dans tous les cas.
            activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    /** Réseau pur : JSON du profil pour [target]. IO. */
    private suspend fun fetchProfile(): JSONObject = withContext(Dispatchers.IO) {
        activity.client!!.get(
            RestClient.profilePath(target),
        )
    }

    /** Pipeline profil : fetch IO → parse → bindProfile sur le main. */
    suspend fun loadProfile() {
        try {
            val json = fetchProfile()
            val profile = MessageParser.parseProfile(json)
            // bindProfile is sent to Main explicitly, so it works whatever dispatcher the caller
            // uses.
            withContext(Dispatchers.Main) { activity.bindProfile(profile) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(activity, "Profil indisponible : ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

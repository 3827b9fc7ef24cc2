/*
 * Dispatches one callback by a fixed caseId. Case 0 and any unlisted id persist cookies, 1 posts a
 * socket JSON payload to SocketEventHandler on the UI thread, 2 loads a profile in the activity's
 * lifecycle scope, and 3 switches the open channel. Each case casts p1 to the type it expects, so
 * callers must pass the matching argument for the id they built the handler with.
 */
package app.cyveto.async

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.chat.Channel
import kotlinx.coroutines.launch
import okhttp3.Cookie
import org.json.JSONObject
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R

class ChannelEventHandler(
    private val activity: MainActivity,
    private val caseId: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (caseId) {
            0 -> {
                val cookies = p1 as List<Cookie>
                activity.store.saveCookies(cookies)
            }
            1 -> {
                val json = p1 as JSONObject
                activity.runOnUiThread(SocketEventHandler(activity, json))
            }
            2 -> {
                val uid = p1 as String
                activity.lifecycleScope.launch { ChatDataLoader(activity, uid).loadProfile() }
            }
            3 -> {
                val ch = p1 as Channel
                val slug = ch.slug; val isVoice = ch.isVoice
                // Re-selecting the open channel only closes the drawer and skips every reload
                // below.
                if (slug == activity.currentChannel) { activity.drawerLayout.closeDrawers(); return }
                if (activity.voiceManager?.joined == true) {
                    // This reads the previous channel, so it must run before currentChannel is
                    // reassigned. Voice is left only when moving from a voice channel to a text
                    // one.
                    val old = activity.channels.find { it.slug == activity.currentChannel }
                    if (old?.isVoice == true && !isVoice) activity.voiceManager?.leave()
                }
                activity.currentChannel = slug
                activity.currentChannelName = ch.name
                // The adapter rebinds only when the highlighted id really differs.
                val changed = activity.channelsAdapter.selectedId != slug
                activity.channelsAdapter.selectedId = slug
                if (changed) activity.channelsAdapter.notifyDataSetChanged()
                activity.showChannel(ch)
                activity.findViewById<View>(R.id.voiceBarInclude).visibility =
                    if (isVoice) View.VISIBLE else View.GONE
                if (isVoice) Toast.makeText(activity, "Salon vocal — appuie sur 🎤 Rejoindre", Toast.LENGTH_SHORT).show()
                activity.gateway?.joinChannel(slug, activity.serverId)
                activity.loadMessages()
                activity.drawerLayout.closeDrawers()
            }
            else -> {
                val cookies = p1 as List<Cookie>
                activity.store.saveCookies(cookies)
            }
        }
    }
}

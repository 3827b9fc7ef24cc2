package app.cyveto.async

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import yt.xem.cyveto.MainActivity

/**
 * When kind is 0, owner is a MainActivity and this handles server selection; other kinds do
 * nothing.
 */
class ItemSelectListener(@JvmField val kind: Int, @JvmField val owner: Any) :
    AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        when (kind) {
            0 -> {
                val activity = owner as MainActivity
                val selectedServer = activity.servers.getOrNull(position)
                // Reselecting the current server, or a position outside servers, starts no task.
                if (selectedServer != null && selectedServer.id != activity.serverId) {
                    // Switch to the newly selected server in the background
                    activity.lifecycleScope.launch { ServerDataLoader(0, activity, selectedServer).run() }
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

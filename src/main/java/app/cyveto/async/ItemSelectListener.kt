package app.cyveto.async

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.q0_2
import m.e2_2
import r3.v_2
import yt.xem.cyveto.MainActivity

/**
 * When kind is 0, owner is a MainActivity and this handles server selection. For any other kind,
 * owner is an e2_2.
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
                if (selectedServer != null && selectedServer.id != activity.selectedServerId) {
                    // Switch to the newly selected server in the background
                    v_2.k(q0_2.f(activity), null, ServerSelectionTask(activity, selectedServer, null, 0), 3)
                }
            }

            else -> {
                // -1 is AdapterView.INVALID_POSITION. The list selection is only unhidden for a
                // real row.
                if (position != -1) {
                    (owner as e2_2).h?.setListSelectionHidden(false)
                }
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

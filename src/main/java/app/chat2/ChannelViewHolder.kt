/*
 * Caches a row's channel name TextView so binding skips repeated view lookups.
 */
package app.chat2

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import yt.xem.cyveto.R

class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val channelName: TextView = view.findViewById(R.id.channelName)
}

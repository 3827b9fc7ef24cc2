/*
 * Shows the channel list in a RecyclerView and highlights the row whose slug matches selectedId.
 * setChannels replaces the whole list and the selection, then redraws every row. Each row's click
 * goes to a MultiActionClickListener built from this adapter, the value 1 and that row's channel.
 */
package app.chat2

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cyveto.async.ChannelEventHandler
import app.cyveto.async.MultiActionClickListener
import app.chat.Channel
import yt.xem.cyveto.R

class ChannelListAdapter(val onSelect: ChannelEventHandler) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val channels = ArrayList<Channel>()
    var selectedId: String? = null

    fun setChannels(list: List<Channel>, selected: String?) {
        channels.clear()
        channels.addAll(list)
        // A null selection falls back to the first channel's slug, and stays null when the list is
        // empty.
        selectedId = selected ?: channels.firstOrNull()?.slug
        notifyDataSetChanged()
    }

    override fun getItemCount() = channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_drawer_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ChannelViewHolder
        val channel = channels[position]
        val selected = channel.slug == selectedId
        val label = if (channel.isVoice) "🔊 " else "# "
        vh.channelName.text = label + channel.name
        vh.channelName.setTextColor(if (selected) 0xFFF2F3F5.toInt() else 0xFF949BA4.toInt())
        vh.channelName.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        // A value of 0 is a transparent background. Each bind sets the colour, typeface and
        // background either way, so a recycled row never keeps the highlight from its previous
        // channel.
        vh.channelName.setBackgroundColor(if (selected) 0xFF404249.toInt() else 0)
        vh.channelName.setOnClickListener(MultiActionClickListener(this, 1, channel))
    }
}

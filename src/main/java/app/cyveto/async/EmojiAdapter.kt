/*
 * Shows emoji images with :name: labels and passes taps to the listener with the emoji's name and
 * info. Callers fill items directly and must notify the adapter themselves, because it never calls
 * a notify method.
 */
package app.cyveto.async

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.EmojiInfo
import coil.load
import yt.xem.cyveto.R

internal class EmojiAdapter(
    val listener: EmojiPickListener
) : RecyclerView.Adapter<EmojiViewHolder>() {
    val items = ArrayList<Pair<String, EmojiInfo>>()
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder =
        EmojiViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_emoji, parent, false))
    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        val (name, info) = items[position]
        // Animated emoji load as GIF, and static ones as lossless 64px WebP, both fetched by emoji
        // id.
        if (info.animated) {
            val gifUrl = "https://cdn.discordapp.com/emojis/${info.id}.gif"
            holder.emojiImage.load(gifUrl) { crossfade(true) }
        } else {
            val webpUrl = "https://cdn.discordapp.com/emojis/${info.id}.webp?size=64&quality=lossless"
            holder.emojiImage.load(webpUrl) { crossfade(true) }
        }
        holder.emojiName.text = ":$name:"
        holder.itemView.setOnClickListener { listener(name, info) }
    }
}

/*
 * Binds one emoji list row by looking up its image and name views once, when the holder is
 * created.
 */
package app.cyveto.async

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import yt.xem.cyveto.R

class EmojiViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    @JvmField val emojiImage: ImageView = view.findViewById(R.id.emojiImg)
    @JvmField val emojiName: TextView = view.findViewById(R.id.emojiName)
}

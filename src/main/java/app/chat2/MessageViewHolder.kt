/*
 * Caches the views of one message row for the adapter to fill, finding them once when the holder
 * is created. showAvatarFallback makes a text placeholder visible and shows the name's initial in
 * it.
 */
package app.chat2

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import yt.xem.cyveto.R
import java.util.Locale

class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val authorText: TextView = view.findViewById(R.id.author)
    val contentLayout: LinearLayout = view.findViewById(R.id.contentFlow)
    val timeText: TextView = view.findViewById(R.id.time)
    val botTagText: TextView = view.findViewById(R.id.botTag)
    val avatarImage: ImageView = view.findViewById(R.id.avatar)
    val avatarFallbackText: TextView = view.findViewById(R.id.avatarFallback)

    fun showAvatarFallback(name: String) {
        avatarFallbackText.visibility = View.VISIBLE
        // Leading spaces are trimmed first, so " bob" yields "B", and a blank name yields "?".
        // Locale.ROOT keeps the uppercasing the same whatever the device language.
        val letter = (name.trim().firstOrNull() ?: '?').toString().uppercase(Locale.ROOT)
        avatarFallbackText.text = letter
        avatarFallbackText.setTextColor(0xFFFFFFFF.toInt())
        avatarFallbackText.setTypeface(Typeface.DEFAULT_BOLD)
    }
}

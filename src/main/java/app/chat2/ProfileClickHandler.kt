/*
 * Works out which profile to open when a message author is tapped and hands its user id to the
 * adapter's profile handler. When no id can be found, it shows a toast naming the author instead.
 */
package app.chat2

import android.content.Context
import android.view.View
import android.widget.Toast
import app.chat.Message
import app.chat.UserCache

internal class ProfileClickHandler(
    private val userId: String?,
    private val owner: MessageAdapter,
    private val message: Message,
    private val context: Context
) : (View) -> Unit {
    override operator fun invoke(view: View) {
        val handler = owner.profileHandler
        val author = message.author
        // A user id takes precedence, so the author lookup runs only when there is none.
        if (userId != null) {
            handler.invoke(userId)
            return
        }
        // Without an id, the author's display name is looked up in the user cache.
        val user = UserCache.getUserByName(author)
        if (user != null) {
            handler.invoke(user.userId)
        } else {
            Toast.makeText(context, "Profil indisponible pour $author", Toast.LENGTH_SHORT).show()
        }
    }
}

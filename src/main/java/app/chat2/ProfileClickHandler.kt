package app.chat2

import android.content.Context
import android.view.View
import android.widget.Toast
import app.chat.Message
import app.chat.UserCache

internal class ProfileClickHandler(
    private val channelId: String?,
    private val owner: MessageAdapter,
    private val profile: Message,
    private val context: Context
) : (View) -> Unit {
    override operator fun invoke(view: View) {
        val handler = owner.messageHandler
        val author = profile.author
        // A channel id takes precedence, so the author lookup runs only when there is none.
        if (channelId != null) {
            handler.invoke(channelId)
            return
        }
        // The lookup is by author name. If no cached user matches, a toast is shown and the
        // handler is not called.
        val user = UserCache.getUserByName(author)
        if (user != null) {
            handler.invoke(user.userId)
        } else {
            Toast.makeText(context, "Profil indisponible pour $author", Toast.LENGTH_SHORT).show()
        }
    }
}

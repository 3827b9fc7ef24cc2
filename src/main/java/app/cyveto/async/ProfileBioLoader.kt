/*
 * Fetches a user's profile off the main thread, puts the bio into the text field and loads the
 * avatar into the image view with Coil.
 */
package app.cyveto.async

import android.widget.EditText
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import yt.xem.cyveto.SettingsActivity

suspend fun ProfileBioLoader(
    username:   String?,
    bioField:   EditText,
    avatarView: ImageView,
    activity:   SettingsActivity
) {
    try {
        // A null username returns at once and leaves both views untouched.
        val un   = username ?: return
        val data = withContext(Dispatchers.IO) {
            // The loader's result is cast to JSONObject after the IO block, and any other result
            // type throws into the generic catch.
            ServerDataLoader(2, activity, un).run()
        } as JSONObject

        bioField.setText(data.optString("bio", ""))

        val avatarUrl = data.optString("avatar_url", "")
        if (!avatarUrl.isBlank()) {
            // Relative avatar paths are resolved against the server host
            val abs = avatarUrl.ifBlank { null }?.let { url ->
                if (url.startsWith("http")) url
                else "https://chat.example${if (!url.startsWith("/")) "/$url" else url}"
            } ?: return
            // Enqueued, not awaited, so the function returns before the image is shown.
            Coil.imageLoader(avatarView.context).enqueue(
                ImageRequest.Builder(avatarView.context)
                    .data(abs).target(avatarView).crossfade(true).build()
            )
        }
    } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e
    } catch (e: Exception) {}
}

/*
 * Checks a login code with a fresh RestClient by running case 0 of ActivityActionCoroutine on the
 * IO dispatcher, and only when the reply's "ok" is true stores that client on the activity and
 * calls onLoggedIn. Any other failure shows errorMessage's text in messageView, and the finally
 * block re-enables submitButton and hides progressBar on every outcome.
 */
package app.cyveto.async

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.chat.ApiException
import app.chat.RestClient
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import yt.xem.cyveto.MainActivity

/**
 * Sends the verification code; on success stores the client on the activity,
 * otherwise shows the error in [messageView].
 */
internal class VerifyCodeCoroutine(
    private val activity: MainActivity,
    private val messageView: TextView,
    private val submitButton: Button,
    private val progressBar: ProgressBar,
    private val code: String,
    private val codeInput: TextInputEditText,
) {
    suspend fun run() {
        try {
            val client = RestClient(emptyList(), ChannelEventHandler(activity, 4))
            val json = withContext(Dispatchers.IO) {
                ActivityActionCoroutine(0, client, codeInput, code).run()
            } as JSONObject
            // A missing "ok" counts as false and a missing "error" falls back to "Code invalide";
            // a result that is not a JSONObject fails the cast above and is shown the same way.
            if (!json.optBoolean("ok")) throw ApiException(json.optString("error", "Code invalide"))
            activity.client = client
            activity.onLoggedIn()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            messageView.text = activity.errorMessage(e)
            messageView.visibility = View.VISIBLE
        } finally {
            submitButton.isEnabled = true
            progressBar.visibility = View.GONE
        }
    }
}

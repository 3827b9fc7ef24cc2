/*
 * Saves the settings screen in a fixed order: it submits the input field when a username is set,
 * uploads a picked image, then stores both notification switches in private preferences. Network
 * and file work runs on IO, and status updates run on Main. A failure in any step skips the later
 * steps and shows its message. The button job in finally runs whatever the outcome.
 */
package app.cyveto.async

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yt.xem.cyveto.SettingsActivity

suspend fun SaveSettingsTask(
    activity:         SettingsActivity,
    notifAllSwitch:   Switch,
    notifMentionsSwitch: Switch,
    input:            EditText,
    statusView:       TextView,
    actionButton:        Button
) {
    try {
        // ── 1. Submit the input field when a username is set ──────────────────
        activity.username?.let { user ->
            withContext(Dispatchers.IO) { ActivityActionCoroutine(2, activity, input, user).run() }
        }

        // ── 2. Upload the picked image, if any ────────────────────────────────
        activity.pickedImageUri?.let { uri ->
            val (bytes, type) = withContext(Dispatchers.IO) {
                readPickedFile(activity, uri)
            }
            withContext(Dispatchers.IO) {
                ActivityActionCoroutine(3, activity, bytes, type).run()
            }
            // Cleared only after the upload returns, so a failed upload keeps the image picked for
            // the next save.
            activity.pickedImageUri = null
        }

        // ── 3. Persist notification prefs ─────────────────────────────────────
        activity.getSharedPreferences("cyveto_prefs", android.content.Context.MODE_PRIVATE)
            .edit()
            .putBoolean("notif_all",      notifAllSwitch.isChecked)
            .putBoolean("notif_mentions",    notifMentionsSwitch.isChecked)
            .apply()

        withContext(Dispatchers.Main) { showSaved(statusView) }

    } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e
        } catch (e: Exception) {
        // Cancellation is rethrown above, so it never reaches this status message.
        withContext(Dispatchers.Main) { showSaveFailed(statusView, e) }
    } finally {
        // Sits in finally on Main, so the button is handled after success, failure and
        // cancellation alike.
        withContext(Dispatchers.Main) { ReconnectGatewayJob(1, actionButton).run() }
    }
}

/** Shows that the save went through. */
private fun showSaved(statusView: TextView) {
    statusView.text = "Paramètres enregistrés ✓"
    statusView.visibility = View.VISIBLE
}

/** Shows why the save failed. */
private fun showSaveFailed(statusView: TextView, e: Exception) {
    statusView.text = "Échec : ${e.message}"
    statusView.visibility = View.VISIBLE
}

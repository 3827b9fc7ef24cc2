/*
 * Builds poll and image-upload requests for the activity's server and sends them through the
 * client's sendWithRetry. The constructor arguments change meaning by case. payload is the answer
 * list or the image bytes, and firstArg is the channel slug or the popup. extra is the multiselect
 * checkbox or the message text, and text is the question or the file name. The popup path runs
 * createPoll on the IO dispatcher and reports failures as a toast.
 */
package app.cyveto.async

import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import yt.xem.cyveto.MainActivity

// caseId 0 posts a poll, 1 posts it from the poll popup and closes it, any other value uploads an image.
internal class SendPollOrImageJob(
    private val caseId: Int,
    private val activity: MainActivity,
    private val text: String,
    private val payload: Any,
    private val firstArg: Any?,
    private val extra: Any?,
) {
    suspend fun run(): Any? {
        return when (caseId) {
            0 -> createPoll(firstArg as String)
            1 -> sendPollFromPopup()
            else -> uploadImage()
        }
    }

    private suspend fun createPoll(channel: String): Any? {
        val answers = payload as ArrayList<String>
        val multiselect = (extra as CheckBox).isChecked
        val serverId = activity.serverId
        val poll = JSONObject()
            .put("question", text)
            .put("answers", JSONArray(answers))
            .put("allow_multiselect", multiselect)
            .put("channel", channel)
            .put("duration_hours", 24)
        // server_id is added only when a server is selected.
        if (serverId != null) poll.put("server_id", serverId)
        return activity.client!!.sendWithRetry("POST", "/cyveto/api/polls", poll)
    }

    private suspend fun sendPollFromPopup() {
        try {
            // With no current channel it returns silently, and the popup stays open.
            val slug = activity.currentChannel ?: return
            withContext(Dispatchers.IO) { createPoll(slug) }
            (firstArg as PopupWindow).dismiss()
            activity.loadMessages()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toast.makeText(activity, "Sondage refusé : ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun uploadImage(): Any? {
        val bytes = payload as ByteArray
        val slug = firstArg as String
        val serverId = activity.serverId
        val content = extra as String?
        val rawExt = text.substringAfterLast('.', "png").lowercase()
        val imageExt = if (rawExt == "jpg") "jpeg" else rawExt
        val fileRequestBody = bytes.toRequestBody("image/$imageExt".toMediaType())
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", text, fileRequestBody)
            .addFormDataPart("channel", slug)
        if (serverId != null) multipartBuilder.addFormDataPart("server_id", serverId.toString())
        // Blank or null text is left out, so the upload can carry the image alone.
        if (!content.isNullOrBlank()) multipartBuilder.addFormDataPart("content", content)
        return activity.client!!.sendWithRetry("POST", "/cyveto/api/upload-image", null, multipartBuilder.build())
    }
}

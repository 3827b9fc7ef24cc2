package app.cyveto.async

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.s_2
import app.chat.RestClient
import com.google.android.material.textfield.TextInputEditText
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R
import yt.xem.cyveto.SettingsActivity

/**
 * Suspend bodies for the login, attachment upload, bio and avatar actions;
 * [caseIndex] picks which one runs.
 */
internal class ActivityActionCoroutine(
    private val caseIndex: Int,
    private val receiver: Any,
    private val capturedValue: Any,
    private val stringArg: String,
) {
    suspend fun run(): Any? {
        return when (caseIndex) {
            0 -> {
                val client = receiver as RestClient
                val codeInput = capturedValue as TextInputEditText
                val code = codeInput.text?.toString()?.trim()
                val body = JSONObject().put("code", stringArg)
                // The input text is sent as "username", trimmed and capped at 24 characters, and
                // only when it is not blank. The "code" field always carries stringArg.
                if (code != null && !code.isBlank()) body.put("username", code.take(24))
                client.sendWithRetry("POST", "/cyveto/api/auth/verify-code", body)
            }

            1 -> {
                val activity = receiver as MainActivity
                val uri = capturedValue as Uri
                try {
                    // Reads the picked file as (bytes, file name)
                    @Suppress("UNCHECKED_CAST")
                    val (bytes, name) = withContext(
                        Dispatchers.IO,
                        s_2(activity, uri, null, 2) as suspend CoroutineScope.() -> Pair<ByteArray, String>,
                    )
                    // 8_388_608 is 8 × 1024 × 1024 bytes. A larger file is refused before the
                    // token check, and nothing is uploaded or cleared.
                    if (bytes.size > 8_388_608) {
                        Toast.makeText(activity, "Image trop lourde (max 8 Mo)", Toast.LENGTH_SHORT).show()
                        return Unit
                    }
                    // With no token the action ends silently, and the composer keeps its text and
                    // attachment.
                    val token = activity.token ?: return Unit
                    withContext(Dispatchers.IO) { SendPollOrImageJob(activity, bytes, name, token, stringArg).run() }
                    // The composer, attachment preview and reply target are reset only after the
                    // upload returns without throwing. On failure they stay as they were.
                    activity.msgInput.setText("")
                    activity.pendingAttachment = null
                    activity.findViewById<View>(R.id.attachPreview).visibility = View.GONE
                    activity.setReplyTarget(null)
                    activity.onMessageSent()
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    Toast.makeText(activity, "Upload refusé : ${e.message}", Toast.LENGTH_SHORT).show()
                }
                Unit
            }

            2 -> {
                val client = (receiver as SettingsActivity).client!!
                val bioInput = capturedValue as EditText
                client.sendWithRetry(
                    "PUT",
                    "/cyveto/api/profiles/${URLEncoder.encode(stringArg, "UTF-8")}",
                    JSONObject().put("bio", bioInput.text?.toString()?.trim() ?: ""),
                )
            }

            else -> {
                val client = (receiver as SettingsActivity).client!!
                val bytes = capturedValue as ByteArray
                // "photo.JPG" gives "jpg" and then "image/jpeg". "a.webp" gives "image/webp". A
                // name without a dot defaults to "png".
                val extension = stringArg.substringAfterLast('.', "png").lowercase()
                val subType = if (extension == "jpg") "jpeg" else extension
                val media = "image/$subType".toMediaType()
                val multipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("avatar", stringArg, bytes.toRequestBody(media))
                    .build()
                client.send("POST", "/cyveto/api/upload-avatar", null, multipart)
            }
        }
    }
}

/*
 * Runs one of four suspend actions picked by caseIndex, casting receiver, capturedValue and
 * stringArg to the types that case expects, so each index must come with matching arguments or a
 * cast throws ClassCastException. Case 0 posts a verification body, case 1 reads a picked file on
 * the IO dispatcher, uploads it to the current channel and then resets the composer, case 2 puts a
 * bio, and any other index posts an avatar as multipart form data. Case 1 returns Unit; the others
 * return what sendWithRetry returns.
 */
package app.cyveto.async

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.Toast
import app.chat.RestClient
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.CancellationException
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
                // The trimmed input is sent as "username" only when it is non-blank, cut to its
                // first 24 characters; "  alice  " is sent as "alice", while an empty field leaves
                // only "code".
                if (code != null && !code.isBlank()) body.put("username", code.take(24))
                client.sendWithRetry("POST", "/cyveto/api/auth/verify-code", body)
            }

            1 -> {
                val activity = receiver as MainActivity
                val uri = capturedValue as Uri
                try {
                    // Reads the picked file as (bytes, file name)
                    val (bytes, name) = withContext(Dispatchers.IO) { readPickedFile(activity, uri) }
                    // 8_388_608 is 8 × 1024 × 1024 bytes. A larger file is refused before the
                    // channel check, and nothing is uploaded or cleared.
                    if (bytes.size > 8_388_608) {
                        Toast.makeText(activity, "Image trop lourde (max 8 Mo)", Toast.LENGTH_SHORT).show()
                        return Unit
                    }
                    // With no open channel the action ends silently, and the composer keeps its text
                    // and attachment.
                    val channel = activity.currentChannel ?: return Unit
                    // The composer reset below runs only after this call returns; if it throws,
                    // the catch shows a toast and the text, attachment and reply target stay as
                    // they were.
                    withContext(Dispatchers.IO) { SendPollOrImageJob(2, activity, name, bytes, channel, stringArg).run() }
                    activity.msgInput.setText("")
                    activity.pendingAttachment = null
                    activity.findViewById<View>(R.id.attachPreview).visibility = View.GONE
                    activity.setReplyTarget(null)
                    activity.onMessageSent()
                } catch (c: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops instead of reporting it as
                    // an upload error.
                    throw c
                } catch (e: Exception) {
                    Toast.makeText(activity, "Upload refusé : ${e.message}", Toast.LENGTH_SHORT).show()
                }
                Unit
            }

            2 -> {
                val client = (receiver as SettingsActivity).client!!
                val bioInput = capturedValue as EditText
                // The bio is trimmed and a null text becomes an empty string, so the body always
                // holds a "bio" field.
                client.sendWithRetry(
                    "PUT",
                    RestClient.profilePath(stringArg),
                    JSONObject().put("bio", bioInput.text?.toString()?.trim() ?: ""),
                )
            }

            else -> {
                val client = (receiver as SettingsActivity).client!!
                val bytes = capturedValue as ByteArray
                // The extension after the last dot is lowercased and "jpg" mapped to "jpeg":
                // "me.JPG" gives image/jpeg, "me.webp" gives image/webp, and a name with no dot
                // gives image/png.
                val extension = stringArg.substringAfterLast('.', "png").lowercase()
                val subType = if (extension == "jpg") "jpeg" else extension
                val media = "image/$subType".toMediaType()
                val multipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("avatar", stringArg, bytes.toRequestBody(media))
                    .build()
                client.sendWithRetry("POST", "/cyveto/api/upload-avatar", null, multipart)
            }
        }
    }
}

/**
 * Reads a picked content Uri as (bytes, display name); the name falls back to the Uri's last
 * segment, then to "image.png".
 */
fun readPickedFile(context: Context, uri: Uri): Pair<ByteArray, String> {
    // The whole stream is read into memory, so case 1's size limit is checked only after reading;
    // a null stream makes !! throw, which case 1 shows as a toast.
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    // A null or empty cursor gives a null name, and use closes the cursor either way.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
    return Pair(bytes, name ?: uri.lastPathSegment ?: "image.png")
}

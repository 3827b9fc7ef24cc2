/*
 * Issues the app's REST calls as suspending functions that return JSON objects. A single
 * OkHttpClient serves every request and the gateway socket. It has 25-second timeouts and a
 * SessionCookieJar built from initialCookies and the cookieStore callback. Each call goes through
 * sendWithRetry, which builds the request and loops over executeOnce, the bridge from OkHttp's
 * asynchronous callbacks to a coroutine.
 */
package app.chat

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class RestClient(initialCookies: List<Cookie>, cookieStore: (List<Cookie>) -> Unit) {

    /** The server base: the system property cyveto.server, else the production host. */
    val baseUrl: String = System.getProperty("cyveto.server") ?: "https://api.example"
    val jsonType = "application/json; charset=utf-8".toMediaType()

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .cookieJar(
            SessionCookieJar(
                initialCookies,
                cookieStore
            )
        )
        .build()

    suspend fun get(path: String): JSONObject = sendWithRetry("GET", path)

    suspend fun getMessages(channel: String, serverId: Long?): JSONObject {
        // URLEncoder uses form encoding: channel "a b" with server 7 gives
        // "/cyveto/api/messages?channel=a+b&server_id=7".
        var path = "/cyveto/api/messages?channel=" + URLEncoder.encode(channel, "UTF-8")
        if (serverId != null) {
            path = path + "&server_id=" + serverId
        }
        return get(path)
    }

    suspend fun sendWithRetry(
        method: String,
        path: String,
        json: JSONObject? = null,
        multipart: MultipartBody? = null
    ): JSONObject {
        // toHttpUrl throws before any attempt if the path makes an invalid URL, so that error is
        // never retried.
        val url = "$baseUrl$path".toHttpUrl()
        val body: RequestBody? =
            multipart ?: json?.toString()?.toRequestBody(jsonType)
        val request = Request.Builder()
            .url(url)
            .method(method, body)
            .build()

        // Three attempts; API errors are not retried, other failures wait before the next try.
        var lastError: Exception? = null
        for (attempt in 0..2) {
            if (attempt > 0) {
                // Attempt 1 waits 800 ms and attempt 2 waits 2000 ms; coerceAtMost reuses the last
                // delay if more attempts are added.
                val index = (attempt - 1).coerceAtMost(retryDelays.size - 1)
                delay(retryDelays[index])
            }
            try {
                // The reply is read as a JSON object; a non-2xx status throws its "error" text.
                return executeOnce(request).use {
                    val text = it.body?.string().orEmpty()
                    // A body that is not a JSON object throws here and counts as a retryable
                    // failure, even on an error status.
                    val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                    if (!it.isSuccessful) throw ApiException(json.optString("error", "HTTP ${it.code}"))
                    json
                }
            } catch (e: ApiException) {
                throw e
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw lastError ?: IOException("Réseau indisponible")
    }

    /**
     * Enqueues the call and suspends until OkHttp reports back. The caller owns the returned
     * Response and must close it, as sendWithRetry does with use.
     */
    suspend fun executeOnce(request: Request): Response =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isCancelled) return
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (continuation.isCancelled) {
                        // A response that arrives after cancellation has no receiver, so it is
                        // closed here to release its connection.
                        response.close()
                        return
                    }
                    continuation.resume(response)
                }
            })
        }

    /**
     * In profilePath, "x y+z" encodes to "x+y%2Bz" and then becomes "x%20y%2Bz", since a literal
     * plus is already %2B.
     */
    companion object {
        @JvmField
        val retryDelays = longArrayOf(800L, 2000L)

        /** The REST path of [name]'s profile; a space goes as %20, as "+" is a plain plus in a path. */
        fun profilePath(name: String) = "/cyveto/api/profiles/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
    }
}

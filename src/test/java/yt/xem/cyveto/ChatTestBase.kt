package yt.xem.cyveto

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.EmojiParser
import app.chat.SessionCookieJar
import app.chat.UserCache
import app.chat2.MessageViewHolder
import coil.Coil
import coil.ImageLoader
import cyveto.stub.CyvetoStubServer
import java.net.UnknownHostException
import java.time.Duration
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app as its users do: MainActivity under Robolectric against the stand-in server on
 * 127.0.0.1. Images load only from loopback, so no test reaches another host.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ChatTestBase {
    lateinit var server: CyvetoStubServer

    @Before
    fun startServer() {
        server = CyvetoStubServer()
        System.setProperty("cyveto.server", server.start())
        synchronized(UserCache) { UserCache.usersById.clear(); UserCache.usersByName.clear(); UserCache.currentUser = null }
        EmojiParser.emojis.clear()
        val loopbackOnly = object : Dns {
            override fun lookup(hostname: String) = if (hostname == "127.0.0.1") Dns.SYSTEM.lookup(hostname) else throw UnknownHostException(hostname)
        }
        Coil.setImageLoader(ImageLoader.Builder(RuntimeEnvironment.getApplication()).okHttpClient(OkHttpClient.Builder().dns(loopbackOnly).build()).build())
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the main looper until cond holds, for at most twenty seconds; its clock moves on, so the poll runs as on a device. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15))
            if (cond()) return
            Thread.sleep(15)
        }
        fail("timed out waiting for $what")
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Types [code] and [name] into the login form and taps the login button. */
    fun tapLogin(a: MainActivity, code: String, name: String = "") {
        a.findViewById<TextView>(R.id.codeInput).text = code
        a.findViewById<TextView>(R.id.usernameInput).text = name
        a.findViewById<View>(R.id.loginButton).performClick()
    }

    /** Logs in through the form (with [name] typed as the username) and waits until the first channel's messages show. */
    fun loggedIn(code: String = "123456", name: String = ""): MainActivity {
        val a = start()
        tapLogin(a, code, name)
        waitFor("the chat") { a.messagesAdapter.itemCount > 0 && server.socketsIn("general") > 0 }
        return a
    }

    /** Another user's HTTP client, logged in with [code] through verify-code. */
    fun clientAs(code: String): OkHttpClient {
        val http = OkHttpClient.Builder().cookieJar(SessionCookieJar(emptyList()) {}).build()
        val body = JSONObject().put("code", code).toString().toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url(server.baseUrl + "/cyveto/api/auth/verify-code").post(body).build()).execute().close()
        return http
    }

    /** Every text shown under a view, depth first. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** Every view under v, depth first. */
internal fun viewsUnder(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { viewsUnder(v.getChildAt(it)) } else emptyList()

internal fun View.labelled(t: String): TextView = viewsUnder(this).filterIsInstance<TextView>().first { it.text.toString() == t }

/** The ids of the messages shown, oldest first. */
internal fun MainActivity.ids() = messagesAdapter.messages.map { it.id }

/** The row of message [id], attached, laid out and bound as the list does (images load only in attached views). */
internal fun MainActivity.boundRow(id: Long): MessageViewHolder {
    val vh = messagesAdapter.onCreateViewHolder(findViewById<RecyclerView>(R.id.messagesList), 0)
    addContentView(vh.itemView, ViewGroup.LayoutParams(1080, ViewGroup.LayoutParams.WRAP_CONTENT))
    vh.itemView.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
    vh.itemView.layout(0, 0, 1080, vh.itemView.measuredHeight)
    messagesAdapter.onBindViewHolder(vh, messagesAdapter.messages.indexOfFirst { it.id == id })
    return vh
}

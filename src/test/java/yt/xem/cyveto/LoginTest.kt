/*
 * Covers the login path and session persistence. The UI tests type into the form and watch the
 * login status, button, progress, client and socket count on the test server. A second start in
 * the same test shows that stored cookies skip the form. sessionBranches calls the cookie store,
 * the cookie jar and the REST client directly, and uses the server's request count to show what
 * was or wasn't sent.
 */
package yt.xem.cyveto

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import app.chat.ApiException
import app.chat.CookieStore
import app.chat.EmojiParser
import app.chat.RestClient
import app.chat.SessionCookieJar
import app.chat.UserCache
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LoginTest : ChatTestBase() {
    private val url = "http://127.0.0.1/".toHttpUrl()

    private fun requests() = server.requestCount()

    /**
     * Cookies last indefinitely unless an expiry is given, and are secure only on request.
     */
    private fun cookie(name: String, value: String, secure: Boolean = false, expires: Long = Long.MAX_VALUE) =
        Cookie.Builder().name(name).value(value).domain("127.0.0.1").path("/").expiresAt(expires)
            .apply { if (secure) secure() }.build()

    /** Login form, code + username opens the chat, and a new start restores the session. */
    @Test
    fun logInThenRestartRestoresSession() {
        val a = start()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginForm).visibility)
        // The client stays null until a login succeeds.
        assertNull(a.client)
        tapLogin(a, "123456", "Alicia")
        waitFor("the chat") { a.messagesAdapter.itemCount > 0 && server.socketsIn("general") == 1 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.loginForm).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chatLayout).visibility)
        // The typed username becomes the server-side pseudo of user 1 and the cached current user.
        assertEquals("Alicia", server.profile("1")!!.getString("pseudo"))
        assertEquals("Alicia", UserCache.currentUser!!.username)
        assertEquals("1002", EmojiParser.findEmoji("smirk")!!.id)
        assertTrue(EmojiParser.findEmoji("party")!!.animated)
        val spinner = a.findViewById<Spinner>(R.id.serverSpinner).adapter
        assertEquals(listOf("Cyveto", "Labo"), (0 until spinner.count).map { spinner.getItem(it) })
        assertEquals(listOf("general", "annonces", "vocal"), a.channels.map { it.slug })
        assertEquals(3, a.channelsAdapter.itemCount)
        assertEquals("general", a.gateway!!.channel)
        // The session cookie is saved under "cookies" in the "cyveto_session" preferences, and the
        // next start reads it from there.
        val stored = a.getSharedPreferences("cyveto_session", 0).getString("cookies", null)!!
        assertTrue(stored, stored.contains("cyveto_session"))

        // The form is hidden at once because the stored cookies restore the session. The socket
        // count reaches 2 because the first activity's socket is still open.
        val b = start()
        assertEquals(View.GONE, b.findViewById<View>(R.id.loginForm).visibility)
        waitFor("the restored chat") { b.messagesAdapter.itemCount > 0 && server.socketsIn("general") == 2 }
        assertEquals(a.messagesAdapter.messages.map { it.id }, b.messagesAdapter.messages.map { it.id })
    }

    /** Errors: short code sends nothing, refused code shows the server's error, server down. */
    @Test
    fun loginErrors() {
        val a = start()
        val status = a.findViewById<TextView>(R.id.loginStatus)
        val button = a.findViewById<Button>(R.id.loginButton)
        val progress = a.findViewById<View>(R.id.loginProgress)
        val before = requests()
        // "12-34-5" holds only five digits, so it's refused locally and the request count doesn't
        // move.
        tapLogin(a, "12-34-5")
        assertEquals("Il faut un code à 6 chiffres (via !cyveto link).", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(before, requests())

        tapLogin(a, "000000", "mallory")
        // The button is disabled while the request is in flight, and becoming enabled again marks
        // the answer.
        assertFalse(button.isEnabled)
        waitFor("the refusal") { button.isEnabled }
        assertEquals("Code invalide ou expiré", status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loginForm).visibility)
        assertNull(a.client)
        // The refused code costs exactly one request.
        assertEquals(before + 1, requests())

        // With the server down the request fails in transport, so the status shows the
        // connection-error prefix and the client stays null.
        server.shutdown()
        tapLogin(a, "123456")
        waitFor("the network error") { button.isEnabled }
        assertTrue(status.text.toString(), status.text.startsWith("Connexion impossible : "))
        assertEquals(View.VISIBLE, status.visibility)
        assertNull(a.client)
    }

    /** Session branches: secure flag round trip, corrupt store, jar replace/expiry, no retry of API errors. */
    @Test
    fun sessionBranches() {
        val store = CookieStore(RuntimeEnvironment.getApplication())
        store.saveCookies(listOf(cookie("plain", "1"), cookie("sec", "2", secure = true)))
        // The secure flag survives a save and load, for both the plain and the secure cookie.
        assertEquals(mapOf("plain" to false, "sec" to true), store.loadCookies().associate { it.name to it.secure })
        // A truncated JSON value loads as an empty list instead of throwing.
        store.prefs.edit().putString("cookies", "[{\"name\":").commit()
        assertTrue(store.loadCookies().isEmpty())

        var saved: List<Cookie> = emptyList()
        // The "gone" cookie expires at 1000 ms after the epoch, so it's already expired.
        val jar = SessionCookieJar(listOf(cookie("s", "old"), cookie("gone", "x", expires = 1000L))) { saved = it }
        jar.saveFromResponse(url, listOf(cookie("s", "new")))
        assertEquals(listOf("s=new"), saved.filter { it.name == "s" }.map { "${it.name}=${it.value}" })
        // The new value replaced the old one, and the expired cookie isn't sent.
        assertEquals(listOf("s=new"), jar.loadForRequest(url).map { "${it.name}=${it.value}" })

        val before = requests()
        try {
            runBlocking { RestClient(emptyList()) {}.get("/cyveto/api/me") }
            fail("no ApiException")
        } catch (e: ApiException) {
            assertEquals("Non connecté", e.message)
        }
        // One request for the failed call shows the ApiException wasn't retried.
        assertEquals(before + 1, requests())
    }
}

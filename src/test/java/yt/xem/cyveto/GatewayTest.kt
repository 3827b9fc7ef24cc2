/*
 * Tests what arrives over the chat socket after login: live messages and uploads, reload events,
 * presence updates to the user cache, reconnection, background notifications, and window-inset
 * padding. lastShown lays the list out in a fixed 320×480 box and asks the layout manager for its
 * last visible row, so scrolling can be checked without a screen. waitLast waits until a given id
 * is the newest shown. backgroundAlice logs in with notification permission granted, checks that a
 * foreground mention posts nothing, then pauses and stops the activity, and the notification tests
 * build on it.
 */
package yt.xem.cyveto

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.View.MeasureSpec
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.UserCache
import java.time.Duration
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GatewayTest : ChatTestBase() {
    /** Lays the list out (after scrolling it to [top] if given) and returns the last row on screen. */
    private fun MainActivity.lastShown(top: Int? = null): Int {
        val rv = findViewById<RecyclerView>(R.id.messagesList)
        // The scroll is set before measuring, so the layout that follows starts from that row.
        top?.let { rv.scrollToPosition(it) }
        // The box is small, so only a few rows fit and "last visible" distinguishes top from
        // bottom.
        rv.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 320, 480)
        return (rv.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
    }

    private fun MainActivity.waitLast(id: Long) = waitFor("message $id") { ids().lastOrNull() == id }

    /** Another user's message and image arrive over the socket, once, and are scrolled to. */
    @Test
    fun liveMessagesArriveOnce() {
        val a = loggedIn()
        // Starting at the top makes the later last-visible check prove that the app itself
        // scrolled to the new message.
        a.lastShown(0)
        val m = server.postAs("bob", "general", "salut alice")
        a.waitLast(m.getLong("id"))
        assertEquals(a.messagesAdapter.itemCount - 1, a.lastShown())
        // The same message is delivered a second time, and the distinct check below shows it isn't
        // added twice.
        server.sendToSockets(JSONObject().put("type", "message").put("message", m))
        val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "chat.png", byteArrayOf(1, 2, 3).toRequestBody())
            .addFormDataPart("channel", "general").addFormDataPart("server_id", "1").addFormDataPart("content", "mon chat").build()
        // A second user, logged in with another code, uploads through the multipart endpoint, so
        // the image reaches alice only over the socket.
        clientAs("654321").newCall(Request.Builder().url(server.baseUrl + "/cyveto/api/upload-image").post(form).build()).execute().close()
        val img = server.messages("general").last()
        a.waitLast(img.getLong("id"))
        assertEquals(listOf(m.getLong("id"), img.getLong("id")), a.ids().takeLast(2))
        assertEquals(a.ids().distinct(), a.ids())
        val att = a.messagesAdapter.messages.last().attachments.single()
        assertTrue(att.isImage && att.url == img.getString("url"))
    }

    /** Update, delete and poll events reload the channel; hello and presence fill the user cache. */
    @Test
    fun eventsReloadAndFillCache() {
        val a = loggedIn()
        for (type in listOf("message_update", "message_delete", "poll_update")) {
            // The list is emptied first, so only a reload triggered by the event can make it equal
            // the server's channel again.
            a.messagesAdapter.messages.clear()
            server.sendToSockets(JSONObject().put("type", type).put("id", 114))
            waitFor(type) { a.ids() == server.messages("general").map { it.getLong("id") } }
        }
        fun user(id: String, name: String) = JSONObject().put("user_id", id).put("username", name)
        // One presence entry has an empty user_id, and the check below shows it never enters the
        // cache.
        server.sendToSockets(JSONObject().put("type", "hello").put("presence", JSONArray().put(user("u8", "yann")).put(user("", "vide"))))
        server.sendToSockets(JSONObject().put("type", "presence").put("online", 3).put("user", user("u7", "zoe")))
        waitFor("zoe") { UserCache.getUserByName("zoe") != null }
        assertEquals("yann", UserCache.getUsernameById("u8"))
        assertNull(UserCache.getUserByName("vide"))
        a.msgInput.setText("@zo")
        // A user learned from a presence event is offered as a mention suggestion, with the
        // two-space prefix of a suggestion row.
        assertTrue(texts(a.mentionPopup!!.contentView).contains("  @zoe"))
    }

    /** After a socket failure the client reconnects 2.5 s later, rejoins and gets messages. */
    @Test
    fun reconnectsAfterFailure() {
        val a = loggedIn()
        // Cancelling the client's own socket triggers its failure path.
        a.gateway!!.socket!!.cancel()
        waitFor("the drop") { server.socketsIn("general") == 0 }
        // uptimeMillis follows Robolectric's looper clock, which idleFor advances, so this
        // measures the delay the app waited.
        val t0 = SystemClock.uptimeMillis()
        // Each poll advances the looper an extra 100 ms, so the scheduled reconnect comes due
        // within the time limit.
        waitFor("the rejoin") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); server.socketsIn("general") == 1 }
        assertTrue(SystemClock.uptimeMillis() - t0 >= 2500)
        a.waitLast(server.postAs("bob", "general", "de retour ?").getLong("id"))
    }

    private fun nm(a: MainActivity) = a.getSystemService(NotificationManager::class.java)

    /** Posts [text] as [who] and returns the notifications it raised. */
    private fun MainActivity.say(text: String, who: String = "bob"): List<Notification> {
        // Clearing first leaves only notifications raised by this one post in the returned list.
        nm(this).cancelAll()
        waitLast(server.postAs(who, "general", text).getLong("id"))
        return shadowOf(nm(this)).allNotifications
    }

    private fun backgroundAlice(): MainActivity {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        // Without this grant, posted notifications wouldn't show up in the manager's list.
        shadowOf(a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tapLogin(a, "123456")
        waitFor("the chat") { a.messagesAdapter.itemCount > 0 && server.socketsIn("general") > 0 }
        // A mention of user 1 while the activity is in the foreground posts nothing.
        assertEquals(emptyList<Notification>(), a.say("<@1> au premier plan"))
        // Pausing and stopping puts the activity in the background, which the notification rules
        // need.
        c.pause().stop()
        return a
    }

    /** In the background a mention of the user posts a notification on the app's channel. */
    @Test
    fun mentionNotifiesInBackground() {
        val a = backgroundAlice()
        val n = a.say("<@1> tu viens ?").single()
        assertNotNull(nm(a).getNotificationChannel("cyveto_msgs"))
        assertEquals(listOf("cyveto_msgs", R.drawable.ic_send, "bob t'a mentionné"), listOf(n.channelId, n.smallIcon.resId, n.extras.getString(Notification.EXTRA_TITLE)))
    }

    /** Rules: @name, @everyone, @here notify; plain and own messages don't; notif_all, notif_mentions. */
    @Test
    fun notificationRules() {
        val a = backgroundAlice()
        for (t in listOf("salut @alice", "@everyone pizza", "qui est là @here")) assertEquals(t, 1, a.say(t).size)
        assertEquals(0, a.say("juste un message").size)
        // Alice is the logged-in user, so even an @everyone from her raises nothing.
        assertEquals(0, a.say("@everyone c'est moi", "alice").size)
        val prefs = a.getSharedPreferences("cyveto_prefs", 0)
        // commit writes synchronously, so the next incoming message already sees the new setting.
        prefs.edit().putBoolean("notif_all", true).commit()
        // With notif_all on, a plain message notifies, and the title is only the author's name.
        assertEquals("bob", a.say("tout le monde").single().extras.getString(Notification.EXTRA_TITLE))
        prefs.edit().putBoolean("notif_all", false).putBoolean("notif_mentions", false).commit()
        // With both preferences off, even a direct mention stays silent.
        assertEquals(0, a.say("<@1> silence").size)
    }

    /** Insets pad the root (status bar; keyboard, else nav bar) and keep the last message in view. */
    @Test
    fun insetsPadRootAndKeepLastMessage() {
        val a = loggedIn()
        val root = a.findViewById<View>(R.id.root)
        fun insets(ime: Int) = WindowInsetsCompat.Builder().setInsets(Type.ime(), Insets.of(0, 0, 0, ime))
            .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 20)).setInsets(Type.statusBars(), Insets.of(0, 10, 0, 0)).build()
        a.lastShown(0)
        ViewCompat.dispatchApplyWindowInsets(root, insets(100))
        // The bottom padding takes the keyboard's 100 instead of the nav bar's 20.
        assertEquals(listOf(10, 100), listOf(root.paddingTop, root.paddingBottom))
        // Idling runs the scroll posted after the insets change.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(a.messagesAdapter.itemCount - 1, a.lastShown())
        ViewCompat.dispatchApplyWindowInsets(root, insets(0))
        // With the keyboard hidden (ime 0), the bottom padding falls back to the nav bar's 20.
        assertEquals(listOf(10, 20), listOf(root.paddingTop, root.paddingBottom))
    }
}

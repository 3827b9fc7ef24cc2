/*
 * Robolectric tests of MainActivity's chat screen, built on ChatTestBase: loggedIn gives a
 * signed-in activity, server seeds channels and messages and reports sockets and posts, and
 * waitFor takes a label and a condition to wait on. Each test acts through a view or a listener,
 * then checks the adapter's ids, the bound rows or the server. Moving the shadowed main Looper's
 * clock forward runs drawer animations and the 4-second poll without real waiting.
 */
package yt.xem.cyveto

import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.Attachment
import app.chat2.MessageViewHolder
import app.parser.MessageParser
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MessagesTest : ChatTestBase() {
    /** Runs the drawer's slide animation to its end. */
    private fun settle(a: MainActivity) = repeat(20) {
        // Each round runs main-thread tasks due within 30 ms of shadow time, then steps the
        // drawer's drag helper, so 20 rounds cover 600 ms of animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        a.drawerLayout.computeScroll()
    }

    /** Picking another server loads its channels and opens the first; reselecting it does nothing. */
    @Test
    fun serverPick() {
        val a = loggedIn()
        val spinner = a.findViewById<Spinner>(R.id.serverSpinner)
        // Index 1 is the spinner's second server, which the assertions below expect to be "Labo".
        spinner.setSelection(1)
        // Both the ids 301 and 302 and exactly one socket in labo-general are required, so the
        // switch has fetched history and also subscribed.
        waitFor("Labo") { a.ids() == listOf(301L, 302L) && server.socketsIn("labo-general") == 1 }
        assertEquals(listOf("labo-general", "labo-vocal"), a.channels.map { it.slug })
        assertEquals("# labo-général", a.findViewById<TextView>(R.id.channelTitle).text.toString())
        // A Spinner does not fire its listener when the same index is set again, so the listener
        // is called by hand with position 1.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, 1, 1)
        assertEquals("labo-general", a.currentChannel)
    }

    /** A drawer tap highlights, titles, joins and loads the channel, then closes the drawer; voice shows the bar. */
    @Test
    fun channelPick() {
        val a = loggedIn()
        val list = a.findViewById<RecyclerView>(R.id.channelsList)
        a.findViewById<View>(R.id.menuButton).performClick()
        // isDrawerOpen is only true once the slide has finished, so the animation is settled
        // first.
        settle(a)
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START))
        list.labelled("# annonces").performClick()
        waitFor("annonces") { a.ids() == listOf(201L) && server.socketsIn("annonces") == 1 }
        // Closing the drawer is also animated and must finish before isDrawerOpen turns false.
        settle(a)
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START))
        assertEquals("# annonces", a.findViewById<TextView>(R.id.channelTitle).text.toString())
        // The row is looked up again after the pick, so style and colour are read from the row as
        // it is bound now.
        val picked = list.labelled("# annonces")
        assertEquals(Typeface.BOLD, picked.typeface.style)
        // The highlight colour is compared with an unpicked row instead of a fixed value.
        assertNotEquals(list.labelled("# général").currentTextColor, picked.currentTextColor)
        // No wait is needed here: the voice bar's visibility is checked right after the click.
        list.labelled("🔊 Vocal").performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.voiceBarInclude).visibility)
    }

    /** Each message kind renders as the user must see it. */
    @Test
    fun rows() {
        val a = loggedIn()
        // Maps each shown message id to a freshly bound row holder, in adapter order.
        val r = a.ids().associateWith { a.boundRow(it) }
        // c lists the texts under a row's content layout, and imgs counts its ImageViews.
        val c = { id: Long -> texts(r.getValue(id).contentLayout) }
        val imgs = { id: Long -> viewsUnder(r.getValue(id).contentLayout).count { it is ImageView } }
        val alice = r.getValue(101)
        assertEquals(listOf("alice", "22:13"), listOf(alice.authorText.text.toString(), alice.timeText.text.toString()))
        // The avatar drawable arrives asynchronously, so the fallback's visibility is checked only
        // after it is set.
        waitFor("alice's avatar") { alice.avatarImage.drawable != null }
        assertEquals(View.GONE, alice.avatarFallbackText.visibility)
        // Message 103 has no avatar image, so the fallback text shows the initial "A" and the
        // image view is gone.
        assertEquals("A", r.getValue(103).avatarFallbackText.text.toString())
        assertEquals(View.GONE, r.getValue(103).avatarImage.visibility)
        // Keys keep ids() order, so the bot tags must show on exactly 110, 112 and 113, in that
        // order.
        assertEquals(listOf(110L, 112L, 113L), r.filterValues { it.botTagText.visibility == View.VISIBLE }.keys.toList())
        val link = alice.contentLayout.labelled("Bienvenue ! Le site : https://example.com/cyveto")
        assertEquals("https://example.com/cyveto", link.urls.single().url)
        // Logged in as alice, her own mention in 102 is coloured like @everyone in 104 and unlike
        // @bob in 103.
        val own = r.getValue(102).contentLayout.labelled("@alice").currentTextColor
        assertNotEquals(own, r.getValue(103).contentLayout.labelled("@bob").currentTextColor)
        assertEquals(own, r.getValue(104).contentLayout.labelled("@everyone").currentTextColor)
        // The text keeps its trailing space and is followed by a single ImageView.
        assertEquals(listOf("Trop bien "), c(105))
        assertEquals(1, imgs(105))
        // f formats the fixed instant 1_700_000_000_000 ms with a given pattern and locale, so
        // expected texts follow the test machine's time zone.
        val f = { p: String, l: Locale -> SimpleDateFormat(p, l).format(Date(1_700_000_000_000)) }
        val d = Locale.getDefault()
        // containsAll lets message 106 carry other text around the three default-locale forms.
        assertTrue(c(106).containsAll(listOf(f("HH:mm", d), f("HH:mm:ss", d), f("dd/MM/yyyy", d))))
        // The relative form depends on the current clock, so it is computed at run time with
        // minute granularity rather than written out.
        val rel = DateUtils.getRelativeTimeSpanString(1_700_000_000_000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        // Message 107 renders French forms, with " · " separators between them filtered out before
        // comparing.
        assertEquals(listOf(f("d MMMM yyyy", Locale.FRENCH), f("EEEE d MMMM yyyy HH:mm", Locale.FRENCH), rel, f("d MMMM yyyy HH:mm", Locale.FRENCH)),
            c(107).filter { it != " · " })
        assertEquals(listOf("Voici les fichiers", "📎 rapport.pdf"), c(108))
        assertEquals(1, imgs(108))
        assertEquals(listOf("Des médias", "🎬 Vidéo — toucher pour ouvrir"), c(109))
        assertEquals(2, imgs(109))
        // The embed's first text entry is an empty string, ahead of the title and the fields.
        assertEquals(listOf("", "Cyveto", "Notes de version", "Nouveautés de la semaine.", "Version", "2.4", "Statut", "Stable", "cyvbot"), c(110))
        assertEquals(1, imgs(110))
        // Vote counts agree in number: "2 votes" but "1 vote".
        assertEquals(listOf("", "📊 Pizza ou sushi ?", "Pizza  ·  2 votes", "Sushi  ·  1 vote"), c(111))
        assertEquals(listOf("Choisis une action", "✅ Valider", "Site", "FTP", "Réagir", "Ouvrir"), c(112))
    }

    /** Pull to refresh, then the 4 s poll, bring in messages the gateway did not deliver. */
    @Test
    fun refreshAndPoll() {
        val a = loggedIn()
        // The gateway is marked closed and its socket closed with code 1000, so the posts below
        // can only arrive by refresh or by poll.
        a.gateway!!.run { closed = true; socket!!.close(1000, null) }
        waitFor("the socket to go") { server.socketsIn("general") == 0 }
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val byRefresh = server.postAs("bob", "general", "vu au refresh").getLong("id")
        swipe.isRefreshing = true
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // is read by reflection and called after isRefreshing is set, as a real pull would leave
        // it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Both the new last id and a cleared spinner are required, so the refresh has finished as
        // well as delivered.
        waitFor("the refresh") { a.ids().last() == byRefresh && !swipe.isRefreshing }
        val byPoll = server.postAs("albert", "general", "vu au poll").getLong("id")
        // Four seconds of main-looper time let the poll timer fire once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitFor("the poll") { a.ids().last() == byPoll }
    }

    /** A text link, the embed title and the embed image open with ACTION_VIEW. */
    @Test
    fun linksOpen() {
        val a = loggedIn()
        // opened clicks a view, takes the next started activity, asserts it is ACTION_VIEW and
        // returns its data URI.
        val opened = { v: View ->
            v.performClick()
            shadowOf(a).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString
        }
        val embed = a.boundRow(110).contentLayout
        assertEquals("https://example.com/notes", opened(embed.labelled("Notes de version")))
        // The embed image's relative path is resolved against the server's base URL.
        assertEquals(server.baseUrl + "/cyveto/files/banner.png", opened(viewsUnder(embed).last { it is ImageView }))
        val text = a.boundRow(101).contentLayout.labelled("Bienvenue ! Le site : https://example.com/cyveto")
        // performClick on a TextView does not reach its spans, so the URL span's onClick is called
        // directly.
        text.urls.single().onClick(text)
        assertEquals("https://example.com/cyveto", shadowOf(a).nextStartedActivity.dataString)
        // An embed whose links are not web ones opens nothing and says so.
        val i = a.ids().indexOf(110L)
        // Message 110 is replaced with a copy whose embed URL and image use non-web schemes;
        // boundRow then binds this copy.
        a.messagesAdapter.messages[i] = a.messagesAdapter.messages[i].run { copy(embeds = listOf(embeds.single().copy(url = "intent://x#Intent;end", image = "file:///sdcard/x.png"))) }
        val odd = a.boundRow(110).contentLayout
        ShadowToast.reset()
        // Toasts and started activities are cleared, so the asserts count only the two clicks
        // below.
        shadowOf(a).clearNextStartedActivities()
        odd.labelled("Notes de version").performClick()
        viewsUnder(odd).last { it is ImageView }.performClick()
        // Each of the two clicks shows its own toast and starts nothing.
        assertEquals(2 to "lien invalide", ShadowToast.shownToastCount() to ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    /** MessageParser: absent or JSON-null keys give null, an "image" message gets an image attachment first. */
    @Test
    fun parserNulls() {
        // The array's leading 1 is not an object, and single() passes, so it yields no message.
        val m = MessageParser.parse(JSONObject("""{"messages":[1,{"id":7,"user_id":null,"content":"x","type":"image","url":"/f.png",
            "attachments":[{"url":"/a.pdf","filename":null}],"embeds":[{"title":null,"color":null,"footer":{}}]}]}""")).single()
        // user_id is JSON null while avatar and timestamp are absent; both cases read as null.
        assertEquals(listOf(null, null, null), listOf(m.userId, m.avatarUrl, m.timestamp))
        // An "image" message's url becomes the first attachment with true as its third value; the
        // listed PDF follows with false, and its null filename stays null.
        assertEquals(listOf(Attachment("/f.png", null, true), Attachment("/a.pdf", null, false)), m.attachments)
        // An empty footer object still gives a null footerText.
        assertEquals(listOf(null, null, null), m.embeds.single().run { listOf(title, color, footerText) })
        val p = MessageParser.parseProfile(JSONObject("""{"pseudo":"zoe","bio":null}"""))
        assertEquals(listOf(null, null, null), listOf(p.bio, p.avatarUrl, p.rang))
    }

    /** ChatSyncTask's poll: a list whose newest message differs (same size, same oldest) is replaced. */
    @Test
    fun pollSeesNewestChange() {
        val a = loggedIn()
        val shown = a.messagesAdapter.messages
        // Only the newest message changes (id 999), so size and oldest id match the server's list.
        shown[shown.size - 1] = shown.last().copy(id = 999)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The poll replaces the list, and the last id goes back from 999 to 114.
        waitFor("the poll") { a.ids().last() == 114L }
    }
}

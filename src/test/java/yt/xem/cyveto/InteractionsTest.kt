package yt.xem.cyveto

import android.content.Intent
import android.view.View
import android.widget.ImageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class InteractionsTest : ChatTestBase() {
    private fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /** The profile popup's texts once it shows [pseudo]. */
    private fun profile(a: MainActivity, pseudo: String): List<String> {
        waitFor("$pseudo's profile") { a.profilePopup?.contentView?.let { texts(it).contains(pseudo) } == true }
        return texts(a.profilePopup!!.contentView)
    }

    /** Tapping a poll option votes on the stand-in and the new counts show. */
    @Test
    fun pollVote() {
        val a = loggedIn()
        a.boundRow(111).contentLayout.labelled("Sushi  ·  1 vote").performClick()
        waitFor("the vote") { a.messagesAdapter.messages.first { it.id == 111L }.poll!!.options.map { it.votes } == listOf(2, 2) }
        assertEquals(listOf("📊 Pizza ou sushi ?", "Pizza  ·  2 votes", "Sushi  ·  2 votes"), texts(a.boundRow(111).contentLayout).drop(1))
    }

    /** Custom, LINK and WEB_ACTION buttons each do their part. */
    @Test
    fun buttons() {
        val a = loggedIn()
        shadowOf(a).clearNextStartedActivities()
        val row = a.boundRow(112).contentLayout
        row.labelled("✅ Valider").performClick()
        toast("C'est envoyé au bot ✨")
        assertEquals(listOf("112 btn_ok"), server.interactions().map { "${it.getLong("message_id")} ${it.getString("custom_id")}" })
        row.labelled("Site").performClick()
        val link = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.com"), listOf(link.action, link.dataString))
        row.labelled("FTP").performClick()
        assertEquals("lien invalide", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        row.labelled("Réagir").performClick()
        toast("Réagi 👍")
        assertEquals(listOf("👍"), server.reactions(112))
        row.labelled("Ouvrir").performClick()
        assertEquals("Action web disponible sur cyveto web", ShadowToast.getTextOfLatestToast())
    }

    /** A mention, an avatar and an author name each open that user's profile; bob's broken avatar falls back to "B". */
    @Test
    fun profiles() {
        val a = loggedIn()
        val bob = a.boundRow(102)
        bob.contentLayout.labelled("@alice").performClick()
        assertEquals(
            listOf("alice", "Fan de chats et de Kotlin", "Niveau 12 · Admin", "7 messages · 1200 bobcoins", "Arrivé le 2024-03-01", "fondatrice early"),
            profile(a, "alice").drop(1)
        )
        bob.avatarImage.performClick()
        profile(a, "bob")
        val avatar = viewsUnder(a.profilePopup!!.contentView).first { it is ImageView }
        waitFor("bob's initial") { avatar.visibility == View.GONE && a.profilePopup!!.contentView.labelled("B").visibility == View.VISIBLE }
        assertEquals(listOf("B", "bob", "", "Niveau 3 · Membre"), profile(a, "bob").take(4))
        a.boundRow(103).authorText.performClick()
        assertEquals(listOf("A", "albert"), profile(a, "albert").take(2))
    }

    /** ProfileClickHandler: without a user id the author is looked up by name, and an unknown one toasts. */
    @Test
    fun profileByName() {
        val a = loggedIn()
        a.boundRow(102) // bound rows fill the user cache
        // The stand-in keeps no such message, so a 4 s poll may drop it: sent again until it shows, and bound then.
        val (bob, ghost) = listOf(900L to "Bob", 901L to "ghost").map { (id, name) ->
            val m = JSONObject().put("id", id).put("channel", "general").put("server_id", 1).put("username", name).put("content", "salut")
            waitFor("message $id") {
                id in a.ids() || false.also { server.sendToSockets(JSONObject().put("type", "message").put("message", m)) }
            }
            a.boundRow(id)
        }
        bob.authorText.performClick()
        profile(a, "bob")
        ghost.authorText.performClick()
        assertEquals("Profil indisponible pour ghost", ShadowToast.getTextOfLatestToast())
    }
}

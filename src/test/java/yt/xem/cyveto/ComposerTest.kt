/*
 * Drives the message composer through the real activity after a login against the test server.
 * Each test sets text, taps a view and waits until the server's stored messages or the adapter's
 * list show the result. Suggestion popups are read from the activity's mentionPopup and emojiPopup
 * fields. The emoji picker and the poll form are reached as the application's most recently shown
 * popup. Images come in through pick, which answers the attach button's activity-for-result with a
 * content Uri backed by in-memory bytes.
 */
package yt.xem.cyveto

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayInputStream
import java.net.URL
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The composer: typed text, suggestions, emoji picker, image and poll, against the stand-in. */
class ComposerTest : ChatTestBase() {
    /**
     * These image bytes are picked in sendsPickedImage and later compared, byte for byte, with
     * what the uploaded file's URL serves.
     */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mO4Y2ODFTEMLQkAXrdVAaRBiusAAAAASUVORK5CYII=")

    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun latestPopup(): PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    /** Taps the row of a suggestion popup that shows [label]. */
    private fun tapRow(popup: PopupWindow?, label: String) {
        // The single call throws if no row, or more than one row, shows the label, so a duplicated
        // suggestion fails the test.
        val rows = popup!!.contentView as LinearLayout
        (0 until rows.childCount).map { rows.getChildAt(it) }.single { label in texts(it).map(String::trim) }.performClick()
    }

    /**
     * Only texts that start with two spaces count as labels, and those spaces are trimmed off. Any
     * other text in a row is dropped.
     */
    private fun labels(popup: PopupWindow?) = texts(popup!!.contentView).filter { it.startsWith("  ") }.map(String::trim)

    /** Picks [bytes] as the content Uri [uri] through the attach button. */
    private fun pick(a: MainActivity, uri: Uri, bytes: ByteArray) {
        // This registration must come before the tap, so that the activity's read of the Uri gets
        // these bytes.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        a.tap(R.id.attachButton)
        // The attach tap must have started an activity for result. Otherwise
        // nextStartedActivityForResult is null and the test fails here. The result mimics a picker
        // returning the Uri.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The field keeps half the composer row; a typed message reaches the stand-in, clears the input and shows once, even after its echo. */
    @Test
    fun sendsMessageOnce() {
        val a = loggedIn()
        // Twice the field's width must be at least the parent row's width.
        assertTrue("the field keeps half the row", a.msgInput.width * 2 >= (a.msgInput.parent as View).width)
        a.msgInput.setText("Bonjour à tous")
        a.tap(R.id.sendButton)
        // The input is cleared right at the tap, before the server has answered.
        assertEquals("", a.msgInput.text.toString())
        waitFor("the stored message") { server.messages("general").last().optString("content") == "Bonjour à tous" }
        val id = server.messages("general").last().getLong("id")
        server.postAs("bob", "general", "après")
        // Bob's post gets the next id, id + 1. Once it shows, the socket echo of the first message
        // has been handled, so the count of one below proves the echo added no duplicate.
        waitFor("the message and bob's, sent after its echo") { a.messagesAdapter.messages.map { it.id }.containsAll(listOf(id, id + 1)) }
        assertEquals(1, a.messagesAdapter.messages.count { it.id == id })
        // User "1" is the account that code 123456 logs in as.
        assertEquals("1", server.messages("general").single { it.getLong("id") == id }.getString("user_id"))
    }

    /** "@al" suggests cached users, "@" the tags, ":sm" the emojis; taps complete the text. */
    @Test
    fun suggestsMentionsAndEmojis() {
        val a = loggedIn()
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // rows bind as on screen and cache their authors (albert wrote 103)
        a.findViewById<View>(R.id.messagesList).apply { measure(exactly(1080), exactly(4000)); layout(0, 0, 1080, 4000) }
        // "@al" matches the two cached users, listed alphabetically.
        a.msgInput.setText("salut @al")
        assertEquals(listOf("@albert", "@alice"), labels(a.mentionPopup))
        tapRow(a.mentionPopup, "@albert")
        assertEquals("salut @albert ", a.msgInput.text.toString())
        // Tapping a suggestion clears the popup reference, not only its visibility.
        assertNull(a.mentionPopup)

        a.msgInput.setText("ok @")
        // containsAll is used because a bare "@" may list cached users alongside the tags.
        assertTrue(labels(a.mentionPopup).containsAll(listOf("@everyone", "@here", "@time")))
        tapRow(a.mentionPopup, "@everyone")
        assertEquals("ok @everyone ", a.msgInput.text.toString())
        a.msgInput.setText("ok @zzz")
        // When nothing matches, there is no popup at all rather than an empty one.
        assertNull(a.mentionPopup)

        a.msgInput.setText("trop :sm")
        assertEquals(listOf(":smile:", ":smirk:"), labels(a.emojiPopup))
        tapRow(a.emojiPopup, ":smile:")
        // A completion ends with a space, ready for the next word.
        assertEquals("trop :smile: ", a.msgInput.text.toString())
        assertNull(a.emojiPopup)
    }

    /** The picker's search filters its grid; a tap inserts ":name:" at the cursor and closes it. */
    @Test
    fun emojiPickerInsertsAtCursor() {
        val a = loggedIn()
        a.msgInput.setText("abcd")
        // The cursor sits between "b" and "c".
        a.msgInput.setSelection(2)
        a.tap(R.id.emojiButton)
        val popup = latestPopup()
        val picker = popup.contentView as LinearLayout
        val search = picker.getChildAt(0) as EditText
        @Suppress("UNCHECKED_CAST")
        val grid = (picker.getChildAt(1) as RecyclerView).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The unfiltered grid holds all three emojis loaded at login, and "par" narrows it to one.
        assertEquals(3, grid.itemCount)
        search.setText("par")
        assertEquals(1, grid.itemCount)
        // The grid is never laid out here, so its single item is created and bound by hand.
        val item = grid.createViewHolder(picker, 0).also { grid.bindViewHolder(it, 0) }.itemView
        assertEquals(listOf(":party:"), texts(item))
        item.performClick()
        assertEquals("ab:party:cd", a.msgInput.text.toString())
        // The cursor lands after the insertion: 2 + ":party:".length (7) = 9.
        assertEquals(9, a.msgInput.selectionEnd)
        assertFalse(popup.isShowing)
    }

    /** A picked image previews, sends with its caption, resets the composer and shows in the list. */
    @Test
    fun sendsPickedImage() {
        val a = loggedIn()
        val uri = Uri.parse("content://media/pic.png")
        pick(a, uri, png)
        val preview = a.findViewById<View>(R.id.attachPreview)
        assertEquals(View.VISIBLE, preview.visibility)
        // pendingAttachment holds the Uri until the upload finishes, so its return to null below
        // marks the end of the send.
        assertEquals(uri, a.pendingAttachment)
        a.msgInput.setText("Mon chat")
        a.tap(R.id.sendButton)
        waitFor("the upload") { a.pendingAttachment == null }
        val m = server.messages("general").last()
        assertEquals(listOf("image", "Mon chat", "pic.png"), listOf("type", "content", "filename").map(m::getString))
        // The stored URL points at the loopback server, so reading it returns the uploaded bytes.
        assertArrayEquals(png, URL(m.getString("url")).readBytes())
        assertEquals(View.GONE, preview.visibility)
        assertEquals("", a.msgInput.text.toString())
        waitFor("the image row") { a.messagesAdapter.messages.any { it.id == m.getLong("id") && it.attachments.single().isImage } }
    }

    /** A file over 8 MB is refused with a toast and nothing is uploaded. */
    @Test
    fun refusesImageOver8Mb() {
        val a = loggedIn()
        val before = server.messages("general").size
        // 8_388_609 is 8 × 1024 × 1024 + 1, one byte over the limit.
        pick(a, Uri.parse("content://media/big.png"), ByteArray(8_388_609))
        a.tap(R.id.sendButton)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Image trop lourde (max 8 Mo)" }
        // The message count is unchanged, so the refusal happened before any upload.
        assertEquals(before, server.messages("general").size)
    }

    /** A poll short of answers is refused with the form kept; up to six more fields; the poll sends and shows. */
    @Test
    fun createsPoll() {
        val a = loggedIn()
        a.tap(R.id.pollButton)
        val popup = latestPopup()
        // The form's children used below are the question (0), two answer fields (1, 2), the
        // extra-field container (3), the add button (4), child 5, whose click leads to
        // allow_multiselect being true, and submit (6).
        val form = popup.contentView as LinearLayout
        (form.getChildAt(0) as EditText).setText("Quel jour ?")
        form.getChildAt(6).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Sondage refusé : Il faut une question et au moins deux réponses" }
        // After a refusal the form stays open with its text kept.
        assertTrue(popup.isShowing)
        listOf("Lundi", "Mardi").forEachIndexed { i, s -> (form.getChildAt(i + 1) as EditText).setText(s) }
        val more = form.getChildAt(3) as LinearLayout
        // Seven taps still yield only six extra fields, Option 3 to Option 8, so the add button
        // stops at eight answers.
        repeat(7) { form.getChildAt(4).performClick() }
        assertEquals((3..8).map { "Option $it" }, (0 until more.childCount).map { (more.getChildAt(it) as EditText).hint.toString() })
        (more.getChildAt(0) as EditText).setText("Jeudi")
        form.getChildAt(5).performClick()
        // The five empty extra fields are left out, so only three options reach the server.
        form.getChildAt(6).performClick()
        waitFor("the popup to close") { !popup.isShowing }
        val poll = server.messages("general").last().getJSONObject("poll")
        val options = poll.getJSONArray("options")
        assertEquals(listOf("Lundi", "Mardi", "Jeudi"), (0 until options.length()).map { options.getJSONObject(it).getString("label") })
        assertTrue(poll.getBoolean("allow_multiselect"))
        // The poll is matched by both its server id and its question, so a stale or different poll
        // can't satisfy the wait.
        waitFor("the poll in the channel") { a.messagesAdapter.messages.any { it.poll?.id == poll.getLong("id") && it.poll?.question == "Quel jour ?" } }
    }
}

package yt.xem.cyveto

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : ChatTestBase() {
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    private val uri = Uri.parse("content://pics/me.png")

    /** Logs in as alice (renamed [name] if given), taps the settings button and opens the started screen (for [user] if given). */
    private fun settings(user: String? = null, name: String = ""): SettingsActivity {
        val a = loggedIn(name = name)
        a.findViewById<View>(R.id.settingsButton).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(name.ifEmpty { "alice" }, intent.getStringExtra("username"))
        user?.let { intent.putExtra("username", it) }
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /** Types a bio, picks an avatar, flips both switches and taps Save until the status shows. */
    private fun editAndSave(s: SettingsActivity) {
        s.findViewById<EditText>(R.id.bioInput).setText("  Nouvelle bio  ")
        shadowOf(s.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        s.findViewById<View>(R.id.pickAvatarButton).performClick()
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri, s.pickedImageUri)
        s.findViewById<View>(R.id.notifAllSwitch).performClick()
        s.findViewById<View>(R.id.notifMentionsSwitch).performClick()
        val save = s.findViewById<View>(R.id.saveButton)
        save.performClick()
        assertFalse(save.isEnabled)
        waitFor("the save") { save.isEnabled && s.findViewById<View>(R.id.settingsStatus).visibility == View.VISIBLE }
    }

    private fun status(s: SettingsActivity) = s.findViewById<TextView>(R.id.settingsStatus).text.toString()
    private fun prefs(s: SettingsActivity) = s.getSharedPreferences("cyveto_prefs", 0)

    /** Stored bio, avatar and switches show; Save sends bio and avatar and stores the switches. */
    @Test
    fun saveSettings() {
        val s = settings()
        val bio = s.findViewById<EditText>(R.id.bioInput)
        waitFor("the bio and avatar") { bio.text.isNotEmpty() && s.findViewById<ImageView>(R.id.avatarImage).drawable != null }
        assertEquals("Fan de chats et de Kotlin", bio.text.toString())
        assertFalse(s.findViewById<Switch>(R.id.notifAllSwitch).isChecked)
        assertTrue(s.findViewById<Switch>(R.id.notifMentionsSwitch).isChecked)

        editAndSave(s)
        assertEquals("Paramètres enregistrés ✓", status(s))
        val me = server.profile("1")!!
        assertEquals("Nouvelle bio", me.getString("bio"))
        assertArrayEquals(png, URL(me.getString("avatar_url")).readBytes())
        assertNull(s.pickedImageUri)
        assertTrue(prefs(s).getBoolean("notif_all", false))
        assertFalse(prefs(s).getBoolean("notif_mentions", true))
    }

    /** Error: a refused save shows the server's error, keeps the picked avatar, stores nothing. */
    @Test
    fun refusedSaveKeepsAvatar() {
        val s = settings("bob")
        editAndSave(s)
        assertEquals("Échec : Interdit", status(s))
        assertEquals(uri, s.pickedImageUri)
        assertFalse(prefs(s).contains("notif_all") || prefs(s).contains("notif_mentions"))
        assertNull(server.profile("bob")!!.optString("bio", null))
        assertEquals("Fan de chats et de Kotlin", server.profile("1")!!.getString("bio"))
        assertTrue(server.profile("1")!!.getString("avatar_url").endsWith("/alice.png"))
    }

    /** A username with a space loads and saves its own profile (the path carries the space as %20, not +). */
    @Test
    fun nameWithSpace() {
        val s = settings(name = "Alice Martin")
        waitFor("the bio") { s.findViewById<EditText>(R.id.bioInput).text.isNotEmpty() }
        editAndSave(s)
        assertEquals("Paramètres enregistrés ✓", status(s))
        assertEquals("Nouvelle bio", server.profile("1")!!.getString("bio"))
    }
}

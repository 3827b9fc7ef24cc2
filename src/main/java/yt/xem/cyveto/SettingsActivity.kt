/*
 * Builds the settings screen. It restores a REST client from stored cookies, and the client hands
 * changed cookies back to the same store. Both switches are seeded from the "cyveto_prefs"
 * preferences. The save button's listener receives both switches, the bio field, the status view
 * and this activity. Picking an avatar only records the Uri and previews it, while a loader
 * started in the lifecycle scope fills the bio and avatar for the username passed in the intent.
 */
package yt.xem.cyveto

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat.CookieStore
import app.chat.RestClient
import app.cyveto.async.ButtonClickListener
import app.cyveto.async.ProfileBioLoader
import coil.load
import kotlinx.coroutines.launch

/**
 * The user's settings: bio, avatar and the two notification switches, saved together.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * These are public and stay null until onCreate sets the client and username, or until a pick
     * sets the Uri. The activity itself is handed to the save listener and to the bio loader.
     */
    var client: RestClient? = null
    var username: String? = null
    var pickedImageUri: Uri? = null

    /**
     * A cancelled pick delivers null, which leaves any earlier choice and its preview in place.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedImageUri = uri
            findViewById<ImageView>(R.id.avatarImage).load(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val store = CookieStore(this)
        client = RestClient(store.loadCookies(), store::saveCookies)
        username = intent.getStringExtra("username")

        val prefs = getSharedPreferences("cyveto_prefs", MODE_PRIVATE)
        val notifAll = findViewById<Switch>(R.id.notifAllSwitch).apply { isChecked = prefs.getBoolean("notif_all", false) }
        // With no stored value, mention notifications start on and all-message notifications start
        // off.
        val notifMentions = findViewById<Switch>(R.id.notifMentionsSwitch).apply { isChecked = prefs.getBoolean("notif_mentions", true) }
        val bio = findViewById<EditText>(R.id.bioInput)
        val save = findViewById<Button>(R.id.saveButton)
        save.setOnClickListener(ButtonClickListener(save, this, notifAll, notifMentions, bio, findViewById(R.id.settingsStatus)))
        findViewById<Button>(R.id.pickAvatarButton).setOnClickListener { pickAvatar.launch("image/*") }
        lifecycleScope.launch { ProfileBioLoader(username, bio, findViewById(R.id.avatarImage), this@SettingsActivity) }
    }
}

/*
 * A callable whose work depends on kind: any nonzero kind runs the target regex over the text from
 * index 0 and returns the first match or null, while kind 0 treats the target as a VoiceManager
 * and the text as a channel name, joins voice and returns Unit.
 */
package app.voice

import org.json.JSONObject

class DeferredAction(private val target: Any, private val text: String, private val kind: Int) :
    () -> Any? {
    override fun invoke(): Any? {
        // kind 0 : rejoint le vocal ; sinon : recherche de la regex dans le texte.
        return if (kind != 0) {
            (target as Regex).find(text, 0)
        } else {
            val me = target as VoiceManager
            val channel = text
            try {
                me.ensureFactory()
                me.getOrCreateAudioTrack()
                me.joined = true
                me.muted = false
                me.signaling?.send(
                    "__voice_join__",
                    "voice_join",
                    JSONObject().put("channel", channel),
                )
                me.updateUi()
                me.setStatus("Vocal connecté — en attente de peers…", "ok")
            } catch (e: Exception) {
                // Any exception in the join steps undoes the joined flag, so the UI offers joining
                // again and shows the error.
                me.joined = false
                me.setStatus("Micro indisponible: ${e.message}", "err")
            }
            Unit
        }
    }
}

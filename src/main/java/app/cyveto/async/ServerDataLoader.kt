/*
 * Runs one of three suspend actions picked by caseIndex: case 0 selects the given Server on
 * MainActivity and returns Unit, case 1 fetches that server's channels by its id, and any other
 * index fetches a profile for a string key through SettingsActivity's client.
 */
package app.cyveto.async

import androidx.appcompat.app.AppCompatActivity
import app.chat.RestClient
import app.chat.Server
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.SettingsActivity

/** Suspend bodies that open a server or fetch channel and profile data; [caseIndex] picks which one runs. */
internal class ServerDataLoader(
    private val caseIndex: Int,
    private val receiver: AppCompatActivity,
    private val argument: Any,
) {
    suspend fun run(): Any? {
        return when (caseIndex) {
            0 -> {
                (receiver as MainActivity).selectServer(argument as Server)
                Unit
            }

            // client!! throws NullPointerException when MainActivity has no client yet.
            1 -> {
                (receiver as MainActivity).client!!.get("/cyveto/api/channels?server_id=${(argument as Server).id}")
            }

            else -> {
                (receiver as SettingsActivity).client!!.get(RestClient.profilePath(argument as String))
            }
        }
    }
}

package yt.xem.cyveto

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The start command (`mvn -B -q test -Dtest=StartApp`): MainActivity against the stand-in server,
 * its first screen's texts printed. No taps.
 */
class StartApp : ChatTestBase() {
    @Test
    fun firstScreen() {
        val activity = start()
        waitFor("the first screen") { activity.findViewById<View>(R.id.loginForm).isShown || activity.messagesAdapter.itemCount > 0 }
        val root = activity.window.decorView
        println("cyveto on ${server.baseUrl} shows:")
        shown(root).forEach { println("  $it") }
    }

    private fun shown(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }
}

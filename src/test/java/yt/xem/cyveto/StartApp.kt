package yt.xem.cyveto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B -q test -Dtest=StartApp`): MainActivity against the stand-in server,
 * its first screen's texts printed and drawn to target/start-screen.png. No taps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : ChatTestBase() {
    @Test
    fun firstScreen() {
        val activity = start()
        waitFor("the first screen") { activity.findViewById<View>(R.id.loginForm).isShown || activity.messagesAdapter.itemCount > 0 }
        val root = activity.window.decorView
        println("cyveto on ${server.baseUrl} shows:")
        shown(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
    }

    private fun shown(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }
}

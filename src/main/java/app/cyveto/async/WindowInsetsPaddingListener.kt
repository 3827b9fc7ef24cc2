package app.cyveto.async

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R

class WindowInsetsPaddingListener(
    private val activity: MainActivity
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val imeH = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val navH = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

        // Pad top (status bar) and bottom (keyboard or nav bar) of root:
        // IME takes priority — when keyboard is open ime bottom > nav bottom
        val bottom = if (imeH > 0) imeH else navH
        // Bottom uses the keyboard height when it is open, otherwise the nav bar height, so the
        // two are never added together.
        view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, bottom)

        // Posted only while the keyboard is showing, so it runs after this padding pass.
        if (imeH > 0) {
            val rv = activity.findViewById<RecyclerView>(R.id.messagesList)
            rv.post(SocketEventHandler(rv, 0, activity))
        }

        return insets
    }
}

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
        val impl: WindowInsetsCompat = insets
        // Inset types: 8 = IME, 2 = navigation bars, 1 = status bars
        val imeH = impl.getInsets(8).bottom
        val navH = impl.getInsets(2).bottom

        // Pad top (status bar) and bottom (keyboard or nav bar) of root:
        // IME takes priority — when keyboard is open ime bottom > nav bottom
        val bottom = if (imeH > 0) imeH else navH
        // Bottom uses the keyboard height when it is open, otherwise the nav bar height, so the
        // two are never added together.
        view.setPadding(0, impl.getInsets(1).top, 0, bottom)

        // Posted only while the keyboard is showing, so it runs after this padding pass.
        if (imeH > 0) {
            val rv = activity.findViewById<RecyclerView>(R.id.messagesList)
            rv.post(SocketEventHandler(rv, 0, activity))
        }

        return insets
    }
}

package app.cyveto.async

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import m0.o_2
import m0.r1_2
import m0.v1_2
import p1.j
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R

class WindowInsetsPaddingListener(
    private val activity: MainActivity
) : o_2, j {

    override fun s(view: View, insets: v1_2): v1_2 {
        val impl: r1_2 = insets.a
        // Inset types: 8 = IME, 2 = navigation bars, 1 = status bars
        val imeH = impl.f(8).d
        val navH = impl.f(2).d

        // Pad top (status bar) and bottom (keyboard or nav bar) of root:
        // IME takes priority — when keyboard is open ime bottom > nav bottom
        val bottom = if (imeH > 0) imeH else navH
        // Bottom uses the keyboard height when it is open, otherwise the nav bar height, so the
        // two are never added together.
        view.setPadding(0, impl.f(1).b, 0, bottom)

        // Posted only while the keyboard is showing, so it runs after this padding pass.
        if (imeH > 0) {
            val rv = activity.findViewById<RecyclerView>(R.id.messagesList)
            rv.post(SocketEventHandler(rv, 0, activity))
        }

        return insets
    }
}

/*
 * Handles a tap on a message action button by forwarding reactions to the adapter and showing a
 * toast for anything else.
 */
package app.chat2

import android.content.Context
import android.view.View
import android.widget.Toast
import app.chat.ButtonSpec

internal class ActionClickListener(
    private val action: ButtonSpec,
    private val host: MessageAdapter,
    private val messageId: Long,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(view: View) {
        // A null webAction, or any type other than "react", takes the toast branch.
        if (action.webAction?.optString("type") == "react") {
            host.actionHandler.invoke(messageId, "__react__")
        } else {
            Toast.makeText(context, "Action web disponible sur cyveto web", Toast.LENGTH_SHORT).show()
        }
    }
}

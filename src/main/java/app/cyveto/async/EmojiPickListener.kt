/*
 * Inserts a picked emoji as :name: at the caret of the message input, moves the caret just past
 * it, then hides the emoji popup and dismisses the given window.
 */
package app.cyveto.async

import android.widget.PopupWindow
import app.chat.EmojiInfo
import yt.xem.cyveto.MainActivity

class EmojiPickListener(
    private val activity: MainActivity,
    private val popup: PopupWindow
) : Function2<String, EmojiInfo, Unit> {

    override fun invoke(name: String, unused: EmojiInfo) {
        val insert = ":$name:"
        val msgText = activity.msgInput.text?.toString() ?: ""
        // Clamped to the text length; e.g. text "hi", caret 2, name smile gives "hi:smile:" with
        // the caret at 9.
        val cursor  = activity.msgInput.selectionEnd.coerceAtMost(msgText.length)

        activity.msgInput.setText(msgText.substring(0, cursor) + insert + msgText.substring(cursor))
        activity.msgInput.setSelection(cursor + insert.length)

        activity.hideEmojiPopup()
        popup.dismiss()
    }
}

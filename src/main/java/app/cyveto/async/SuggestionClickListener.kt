/*
 * Completes a partly typed emoji or mention token at the end of the message input with the chosen
 * name, moves the caret to the end and hides the matching popup.
 */
package app.cyveto.async

import android.view.View
import java.util.regex.Pattern
import yt.xem.cyveto.MainActivity

class SuggestionClickListener(
    private val activity: MainActivity,
    private val name: String,
    private val mode:     Int             // 0 = emoji, otherwise mention
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val msgText = activity.msgInput.text?.toString() ?: ""
                // Only a token at the very end matches; e.g. "hi :sm" becomes "hi :smile: ".
                val emojiReplaced = Pattern.compile("(?:^|\\s):([a-zA-Z0-9_]{0,32})$").matcher(msgText).replaceAll(" :$name: ")
                activity.msgInput.setText(emojiReplaced)
                activity.msgInput.setSelection(emojiReplaced.length)
                activity.hideEmojiPopup()
            }
            else -> {
                val msgText = activity.msgInput.text?.toString() ?: ""
                // Mention tokens also allow dots and hyphens, and with no match the text is set
                // back unchanged.
                val mentionReplaced = Pattern.compile("(?:^|\\s)@([a-zA-Z0-9._\\-]{0,32})$").matcher(msgText).replaceAll(" @$name ")
                activity.msgInput.setText(mentionReplaced)
                activity.msgInput.setSelection(mentionReplaced.length)
                activity.hideMentionPopup()
            }
        }
    }
}

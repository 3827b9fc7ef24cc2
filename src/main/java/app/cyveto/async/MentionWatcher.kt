/*
 * Drives the suggestion lists behind two text inputs, picking the behaviour from kind. With kind 0
 * the owner is an EmojiAdapter, and every edit replaces its items with an emoji search. With any
 * other kind the owner is a MainActivity, and the text ending is checked first for an @mention and
 * then for a :emoji. Each check shows one popup anchored under the message input and hides the
 * other. If neither matches, both popups are hidden.
 */
package app.cyveto.async

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.chat.EmojiInfo
import app.chat.EmojiParser
import app.chat.UserCache
import coil.Coil
import coil.request.ImageRequest
import yt.xem.cyveto.MainActivity
import yt.xem.cyveto.R
import java.util.regex.Pattern

class MentionWatcher(@JvmField val kind: Int, @JvmField val owner: Any) : TextWatcher {

    /**
     * All the work happens in afterTextChanged, so this callback and the next one are left empty.
     */
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        when (kind) {
            0 -> {
                // A kind of 0 expects owner to be an EmojiAdapter; any other owner type fails this
                // cast at run time.
                val adapter = owner as EmojiAdapter
                val query = s?.toString()
                // Null text is searched as an empty string, so the list is still refilled rather
                // than left stale.
                val newList = EmojiParser.searchEmojis(6, query ?: "")
                // The old items are cleared before the new ones are added, so the list holds only
                // the latest result.
                adapter.items.clear()
                adapter.items.addAll(newList)
                // Notify the adapter's observers that the items changed
                adapter.notifyDataSetChanged()
            }

            else -> {
                // Null text leaves both popups exactly as they were.
                if (s == null) { return }
                val mentionQuery = s.toString()
                
                // 1. Mentions (@)
                val mentionPattern = Pattern.compile("(?:^|\\s)@([a-zA-Z0-9._\\-]{0,32})$")
                // The pattern ends with $ and needs the start of the text or whitespace before the
                // @. Only the word being typed at the end counts, so "hi @al" gives "al" while
                // "mail@al" gives no match.
                val mentionMatch = mentionPattern.toRegex().find(mentionQuery)
                
                if (mentionMatch != null) {
                    val activity = owner as MainActivity
                    // Only one suggestion popup is shown at a time, so the emoji popup is closed
                    // before mentions are offered.
                    activity.hideEmojiPopup()
                    val mentionName = mentionMatch.groupValues[1]
                    
                    // Fetch cached users matching query
                    val usersMatch = synchronized(UserCache) {
                        // A blank query, such as right after a bare "@", keeps every cached user.
                        val query = mentionName.trim().lowercase()
                        // Runs while UserCache is locked. Usernames are lowercased, so matching
                        // ignores case.
                        val matches = UserCache.usersById.values.filter { u ->
                            query.isBlank() ||
                                u.username.lowercase().contains(query, false) ||
                                u.username.lowercase().startsWith(query, false)
                        }
                        // The sort is case-insensitive, and at most 6 users are kept after it.
                        matches.sortedBy { it.username.lowercase() }.take(6)
                    }
                    
                    // Standard @everyone, @here, @time
                    val specialTags = listOf("everyone", "here", "time")
                    // The special tags are matched by prefix, so "@he" keeps only "here".
                    val filteredTags = specialTags.filter { mentionName.isBlank() || it.startsWith(mentionName.lowercase(), false) }
                    
                    // When no user or tag matches, the stale popup is closed and nothing new is
                    // shown.
                    if (usersMatch.isEmpty() && filteredTags.isEmpty()) {
                        activity.hideMentionPopup()
                        return
                    }
                    
                    val mentionLayout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(0xFF1E1F22.toInt())
                    }
                    
                    // Render special tags
                    filteredTags.forEach { tag ->
                        val tagName = "@$tag"
                        // Tag rows pass no avatar or initials, and they come before the user rows.
                        MainActivity.addMentionRow(activity, mentionLayout, tagName, null, null)
                    }
                    
                    // Render users
                    usersMatch.forEach { user ->
                        val userAvatar = user.avatarUrl
                        val userName = user.username
                        // An empty username gives empty initials.
                        val initials = userName.take(1).uppercase()
                        MainActivity.addMentionRow(activity, mentionLayout, userName, userAvatar, initials)
                    }
                    
                    // The previous popup is dismissed before mentionPopup is replaced, so no
                    // window is left showing without a reference.
                    activity.hideMentionPopup()
                    activity.mentionPopup = PopupWindow(activity).apply {
                        contentView = mentionLayout
                        // The width is 85% of the screen, so 1080 pixels gives 918.
                        width = (activity.resources.displayMetrics.widthPixels * 0.85).toInt()
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        // The popup does not take focus, so typing still goes to the message
                        // input. Touching outside it dismisses it.
                        isFocusable = false
                        isOutsideTouchable = true
                        setBackgroundDrawable(GradientDrawable().apply {
                            setColor(0xFF1E1F22.toInt())
                            cornerRadius = 16f
                        })
                    }
                    activity.mentionPopup?.showAsDropDown(activity.msgInput, 0, -8)
                    // Returning here skips the emoji check.
                    return
                }
                
                // 2. Emojis (:)
                val emojiPattern = Pattern.compile("(?:^|\\s):([a-zA-Z0-9_]{0,32})$")
                // The emoji check uses the same anchoring rule, so "hi :smi" gives "smi". A bare
                // ":" gives an empty name, which is still searched.
                val emojiMatch = emojiPattern.toRegex().find(mentionQuery)
                if (emojiMatch != null) {
                    val activity = owner as MainActivity
                    // The mention popup is hidden so that it never overlaps the emoji popup.
                    activity.hideMentionPopup()
                    val emojiName = emojiMatch.groupValues[1]
                    
                    val emojisMatch = EmojiParser.searchEmojis(4, emojiName)
                    // When no emoji matches, any emoji popup still open from an earlier keystroke
                    // is closed.
                    if (emojisMatch.isEmpty()) {
                        activity.hideEmojiPopup()
                        return
                    }
                    
                    LayoutInflater.from(activity).inflate(R.layout.item_drawer_channel, null)
                    val layout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setBackgroundColor(0xFF1E1F22.toInt())
                        setPadding(4, 4, 4, 4)
                    }
                    
                    emojisMatch.forEach { p ->
                        val name = p.first
                        // Each result pairs an emoji name with info that gives its id and whether
                        // it is animated.
                        val localInfo = p.second
                        
                        val row = LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = android.view.Gravity.CENTER_VERTICAL
                            setPadding(16, 10, 16, 10)
                            setBackgroundResource(android.R.drawable.list_selector_background)
                        }
                        
                        // Add remote emoji icon
                        val iconView = ImageView(activity).apply {
                            layoutParams = LinearLayout.LayoutParams(48, 48)
                        }
                        
                        // Animated emojis load as gif and others as webp.
                        val ext = if (localInfo.animated) "gif" else "webp"
                        val url = "https://cdn.discordapp.com/emojis/${localInfo.id}.$ext?size=48"
                        // The image loads asynchronously into iconView, so the row appears before
                        // its icon does.
                        Coil.imageLoader(iconView.context).enqueue(
                            ImageRequest.Builder(iconView.context)
                                .data(url)
                                .target(iconView)
                                .crossfade(true)
                                .build()
                        )
                        row.addView(iconView)
                        
                        val tx = TextView(activity).apply {
                            text = "  :$name:"
                            setTextColor(0xFFDBDEE1.toInt())
                            textSize = 15f
                        }
                        row.addView(tx)
                        
                        // Tapping a row hands the emoji name to SuggestionClickListener.
                        row.setOnClickListener(SuggestionClickListener(activity, name, 0))
                        layout.addView(row)
                    }
                    
                    activity.hideEmojiPopup()
                    activity.emojiPopup = PopupWindow(activity).apply {
                        contentView = layout
                        // The width is 80% of the screen, so 1080 pixels gives 864.
                        width = (activity.resources.displayMetrics.widthPixels * 0.8).toInt()
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        isFocusable = false
                        isOutsideTouchable = true
                        setBackgroundDrawable(GradientDrawable().apply {
                            setColor(0xFF1E1F22.toInt())
                            cornerRadius = 16f
                        })
                    }
                    activity.emojiPopup?.showAsDropDown(activity.msgInput, 0, -8)
                    return
                }
                
                // 3. Hide popups if no match
                val activity = owner as MainActivity
                // Neither trigger ends the text, so both popups are closed.
                activity.hideEmojiPopup()
                activity.hideMentionPopup()
            }
        }
    }
}

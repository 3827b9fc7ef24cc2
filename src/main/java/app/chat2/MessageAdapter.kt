/*
 * Shows chat messages in a RecyclerView, one message per row. onCreateViewHolder inflates a fixed
 * row layout. onBindViewHolder then fills the row's header (author, bot tag, time and avatar) and
 * rebuilds the whole body in code on every bind. The body is built in a fixed order: text or
 * inline segments, attachments, inline media, embeds, poll, then rows of action buttons.
 * Attachment and inline media URLs go through one shared set so that a file is shown only once.
 * Clicks are handed to listener objects built with this adapter, the message or the segment.
 * addMessage appends a message only when its id is new.
 */
package app.chat2

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cyveto.async.ChannelEventHandler
import app.cyveto.async.DeferredClickListener
import app.cyveto.async.InteractionHandler
import app.cyveto.async.MultiActionClickListener
import app.chat.Message
import app.chat.Text
import app.chat.UserCache
import coil.dispose
import coil.load
import coil.request.ErrorResult
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import yt.xem.cyveto.R

/**
 * Builds each message row at bind time. Poll votes, button actions and profile opens are forwarded to
 * the three handlers passed in.
 */
class MessageAdapter(
    val pollVoteHandler: InteractionHandler,
    val actionHandler: InteractionHandler,
    val profileHandler: ChannelEventHandler
) : RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * The position passed to onBindViewHolder indexes this list. The list is public and mutable,
     * so a caller that changes it directly must also notify the adapter itself, because only
     * addMessage calls notifyItemInserted.
     */
    val messages = mutableListOf<Message>()

    // ── Palette de couleurs pour les avatars fallback ──
    private val avatarColors = intArrayOf(
        0xFF5865F2.toInt(), // Blurple Discord
        0xFF57F287.toInt(), // Vert
        0xFFFEE75C.toInt(), // Jaune
        0xFFEB459E.toInt(), // Rose
        0xFFED4245.toInt(), // Rouge
        0xFF3BA55D.toInt(), // Vert foncé
        0xFFFAA61A.toInt(), // Orange
        0xFFF47B67.toInt()  // Corail
    )

    // ── Image max 82% de l'écran (au moins 600 px) ──
    private fun getMaxImageWidth(context: Context): Int {
        // The width is taken from the whole display, not from the row. For example, a 1080 px
        // screen gives 885 (885.6 truncated), and a 700 px screen gives 574, which is then raised
        // to 600.
        val screenWidth = context.resources.displayMetrics.widthPixels
        return (screenWidth * 0.82f).toInt().coerceAtLeast(600)
    }

    /**
     * This count matches the list size, so every position passed to onBindViewHolder is a valid
     * index into messages.
     */
    override fun getItemCount() = messages.size

    /**
     * Holders are recycled, so every view state set here is set on every path. The header fields
     * are overwritten, and contentLayout is emptied and rebuilt. This keeps views from a previous
     * message from staying in the row.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val msg = messages[position]
        val context = holder.itemView.context

        // The author name is shown as it is. The same string also seeds the avatar color and the
        // fallback when there is no userId.
        holder.authorText.text = msg.author
        // Both values are set explicitly, so a recycled row that showed a bot tag loses it for a
        // non-bot message.
        holder.botTagText.visibility = if (msg.isBot) View.VISIBLE else View.GONE
        // A null timestamp becomes an empty string rather than being skipped, so the previous
        // message's time is cleared.
        holder.timeText.text = msg.timestamp ?: ""

        // 📸 Enregistrement dans le cache
        UserCache.addUserIfValid(msg.userId, msg.author, msg.avatarUrl)

        // ── Avatar : fallback coloré systématique + image si disponible ──
        val avatarSeed = msg.userId ?: msg.author
        // The seed is the userId when present, otherwise the author name. The absolute value of
        // its hash, modulo the 8 palette entries, picks the color. For example, a hash of 13 gives
        // 13 % 8 = 5, the sixth color. The same seed always maps to the same color. The color is
        // set even when an image is shown, so the fallback is already colored if the load fails.
        holder.avatarFallbackText.setBackgroundColor(
            avatarColors[Math.abs(avatarSeed.hashCode()) % avatarColors.size]
        )

        // With a URL, the image view is shown and the fallback hidden before loading. If the load
        // fails, the error listener swaps back to the fallback.
        if (msg.avatarUrl != null) {
            holder.avatarFallbackText.visibility = View.GONE
            holder.avatarImage.visibility = View.VISIBLE
            holder.avatarImage.load(msg.avatarUrl) {
                crossfade(true)
                listener(object : ImageRequest.Listener {
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        // This callback runs after bind has returned. It uses the holder and msg
                        // captured at this bind.
                        holder.showAvatarFallback(msg.author)
                    }
                })
            }
        } else {
            // The image is cleared explicitly because a recycled holder may still hold the
            // previous author's avatar, and its pending load is cancelled so that a late error
            // cannot show the previous author's fallback.
            holder.avatarImage.dispose()
            holder.avatarImage.setImageDrawable(null)
            // The image view is hidden only after the drawable is cleared, so nothing stale is
            // visible if it is shown again on a later bind.
            holder.avatarImage.visibility = View.GONE
            holder.showAvatarFallback(msg.author)
        }

        // ── Clic sur avatar ou pseudo → profil ──
        val openProfile = ProfileClickHandler(msg.userId, this, msg, context)
        // Both views share one handler built for this message. Replacing the listeners on each
        // bind stops a recycled row from opening the previous author's profile.
        holder.avatarImage.setOnClickListener { openProfile(it) }
        holder.authorText.setOnClickListener { openProfile(it) }

        // ── Construction du corps ──
        holder.contentLayout.removeAllViews()
        // The container was emptied on the line above. Everything added below is created for this
        // message only.
        val container = holder.contentLayout
        val bodyContext = container.context

        // On vérifie si on a des segments ET s'ils ne sont pas TOUS des TexteSimples
        val hasComplexContent = msg.segments.isNotEmpty() &&
                msg.segments.any { it !is app.chat.Text }

        // A message with no segments, or with only Text segments, takes the plain branch further
        // down. Any Emoji, Mention or Timestamp segment switches to the inline row.
        if (hasComplexContent) {
            // All segments go side by side in this one horizontal LinearLayout. A LinearLayout
            // does not wrap its children onto new lines.
            val lineLayout = LinearLayout(bodyContext).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            // Segments are laid out in list order. A segment that matches none of the four
            // branches adds no view.
            for (segment in msg.segments) {
                when (segment) {
                    is app.chat.Text -> {
                        // Empty text pieces are skipped, so they add no empty view to the row.
                        if (segment.text.isNotEmpty()) {
                            val textView = TextView(bodyContext).apply {
                                // With WEB_URLS as the mask, web addresses in the text become
                                // clickable links.
                                autoLinkMask = android.text.util.Linkify.WEB_URLS
                                text = segment.text
                                setTextColor(0xFFE8ECF4.toInt())
                                textSize = 15f
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply { gravity = Gravity.CENTER_VERTICAL }
                            }
                            lineLayout.addView(textView)
                        }
                    }

                    is app.chat.Emoji -> {
                        val emojiImageView = ImageView(bodyContext).apply {
                            // LayoutParams take pixels, so the emoji is 64 px square whatever the
                            // screen density.
                            val size = 64
                            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                                gravity = Gravity.CENTER_VERTICAL
                            }
                        }
                        // Animated emojis are requested as GIF, and static ones as lossless WebP
                        // at size 64, matching the view size.
                        val emojiUrl = if (segment.animated) {
                            "https://cdn.discordapp.com/emojis/${segment.id}.gif"
                        } else {
                            "https://cdn.discordapp.com/emojis/${segment.id}.webp?size=64&quality=lossless"
                        }
                        emojiImageView.load(emojiUrl) {
                            crossfade(true)
                        }
                        lineLayout.addView(emojiImageView)
                    }

                    is app.chat.Mention -> {
                        val pillText = TextView(bodyContext).apply {
                            val currentUser = UserCache.currentUser
                            val currentUserId = currentUser?.userId
                            // The set holds only the current user's username in lowercase. It is
                            // empty when there is no current user, so a name-only mention then
                            // never counts as the reader.
                            val myNames = currentUser?.let { setOf(it.username.lowercase()) } ?: emptySet()

                            // Lookup by userID first if available, otherwise fallback to name matching
                            val isMe = if (segment.userId != null) {
                                // When the current user is unknown, currentUserId is null, and a
                                // mention that carries a userId is never treated as the reader.
                                segment.userId == currentUserId
                            } else {
                                // Names are compared case-insensitively. For example, a raw of
                                // "Alice" matches the username "alice".
                                segment.raw.lowercase() in myNames
                            }

                            // A global mention needs no userId and a raw text that contains
                            // "everyone" or "here". This is a case-sensitive substring test, so
                            // "@everyone" qualifies.
                            val isGlobalMention = segment.userId == null &&
                                    (segment.raw.contains("everyone") || segment.raw.contains("here"))

                            // If a userId is provided, look the name up in the cache
                            val displayName = if (segment.userId != null) {
                                // On a cache miss, the raw mention text is shown instead of the
                                // username.
                                UserCache.getUsernameById(segment.userId) ?: segment.raw
                            } else {
                                segment.raw
                            }

                            // A mention of the reader and a global mention share the brighter tint
                            // (alpha 0x33 instead of 0x26) and the yellow text. Other mentions get
                            // the fainter blue pill.
                            val bgColor = if (isMe || isGlobalMention) 0x335865F2.toInt() else 0x265865F2.toInt()
                            val txtColor = if (isMe || isGlobalMention) 0xFFDFE64C.toInt() else 0xFF8EA7FF.toInt()

                            text = "@$displayName"
                            setTextColor(txtColor)
                            textSize = 15f
                            setTypeface(null, android.graphics.Typeface.BOLD)
                            background = GradientDrawable().apply {
                                setColor(bgColor)
                                cornerRadius = 10f
                            }
                            // The padding is in pixels. The bottom padding is slightly larger than
                            // the top.
                            setPadding(8, 1, 8, 3)
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                marginEnd = 2
                            }
                            // Only mentions that carry a userId get a click listener. Name-only
                            // and global mentions cannot be clicked.
                            if (segment.userId != null) {
                                setOnClickListener(MultiActionClickListener(this@MessageAdapter, 3, segment))
                            }
                        }
                        lineLayout.addView(pillText)
                    }

                    is app.chat.Timestamp -> {
                        // unix is in seconds, while Date expects milliseconds. For
                        // example, 1_700_000_000 becomes 1_700_000_000_000.
                        val date = Date(segment.unix * 1000L)
                        // This default locale applies only to the "t", "T" and "d" styles below.
                        val locale = java.util.Locale.getDefault()
                        // The style picks the format. "t", "T" and "d" follow the device locale.
                        // "D", "F" and any unknown style are always formatted in French.
                        val formattedTime = when (segment.style) {
                            "t" -> SimpleDateFormat("HH:mm", locale).format(date)
                            "T" -> SimpleDateFormat("HH:mm:ss", locale).format(date)
                            "d" -> SimpleDateFormat("dd/MM/yyyy", locale).format(date)
                            "D" -> SimpleDateFormat("d MMMM yyyy", java.util.Locale.FRENCH).format(date)
                            "F" -> SimpleDateFormat("EEEE d MMMM yyyy HH:mm", java.util.Locale.FRENCH).format(date)
                            "R" -> {
                                val now = System.currentTimeMillis()
                                // The relative text is computed once, at bind time, with a minimum
                                // unit of one minute. It does not change until the row is bound
                                // again.
                                android.text.format.DateUtils.getRelativeTimeSpanString(date.time, now, android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
                            }
                            else -> SimpleDateFormat("d MMMM yyyy HH:mm", java.util.Locale.FRENCH).format(date)
                        }

                        // The timestamp pill uses the same background tint as an ordinary mention,
                        // with its own text color and wider side padding.
                        val timestampView = TextView(bodyContext).apply {
                            text = formattedTime
                            setTextColor(0xFFDBDEE1.toInt())
                            textSize = 15f
                            background = GradientDrawable().apply {
                                setColor(0x265865F2.toInt())
                                cornerRadius = 10f
                            }
                            setPadding(10, 1, 10, 3)
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                marginEnd = 2
                            }
                        }
                        lineLayout.addView(timestampView)
                    }
                }
            }
            // A row with no child views is not added, so the container gets no empty layout.
            if (lineLayout.childCount > 0) {
                container.addView(lineLayout)
            }
        } else {
            // Only the first segment's text is shown here. A message with no segments gets an
            // empty TextView, so the body still has one child.
            val textView = TextView(bodyContext).apply {
                autoLinkMask = android.text.util.Linkify.WEB_URLS
                // On récupère le texte du premier segment s'il s'agit d'un texte
                text = (msg.segments.firstOrNull() as? Text)?.text ?: ""
                setTextColor(0xFFE8ECF4.toInt())
                textSize = 15f
            }
            container.addView(textView)
        }

        // ── Pièces jointes ──
        val attachmentUrls = mutableSetOf<String>()
        // Each attachment's key is its URL with the query removed and then lowercased. For
        // example, ".../a.PNG?ex=1" becomes ".../a.png". The key goes into attachmentUrls so that
        // inline media pointing at the same file is skipped below.
        for (att in msg.attachments) {
            val cleanUrl = att.url.substringBefore('?').lowercase()
            attachmentUrls.add(cleanUrl)

            val context2 = container.context
            val url = att.url

            // Attachments flagged as images are shown inline. Any other attachment becomes a
            // tappable file link.
            if (att.isImage) {
                val attachmentImageView = ImageView(context2).apply {
                    adjustViewBounds = true
                    // The width is fixed at the maximum and the height is WRAP_CONTENT. With
                    // adjustViewBounds, the view keeps the image's aspect ratio.
                    val maxWidth = getMaxImageWidth(context2)
                    layoutParams = LinearLayout.LayoutParams(
                        maxWidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = 12 }
                }
                // The image is loaded from the full URL, query included. The stripped form is only
                // the key for spotting duplicates.
                attachmentImageView.load(url) { crossfade(true) }
                // Clic sur l'image principale
                attachmentImageView.setOnClickListener {
                    context2.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                container.addView(attachmentImageView)
            } else {
                val attachmentTextView = TextView(context2).apply {
                    // When there is no filename, the raw URL is shown as the link text.
                    text = "📎 ${att.filename ?: url}"
                    setTextColor(0xFF5B8CFF.toInt())
                    textSize = 14f
                    setOnClickListener { context2.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
                container.addView(attachmentTextView)
            }
        }

        // ── Média inline ──
        for (media in msg.inlineMedia) {
            // Inline media uses the same stripped, lowercased key as attachments. Adding the key
            // also stops two inline items with the same file from both being shown.
            val cleanUrl = media.url.substringBefore('?').lowercase()
            if (cleanUrl in attachmentUrls) continue
            attachmentUrls.add(cleanUrl)

            val context2 = container.context
            // Only the kind "video" becomes a text link. Every other kind is loaded as an image.
            if (media.kind == "video") {
                val videoLink = TextView(context2).apply {
                    text = "🎬 Vidéo — toucher pour ouvrir"
                    setTextColor(0xFF5B8CFF.toInt())
                    textSize = 14f
                    setPadding(0, 12, 0, 0)
                    // Clic sur le lien de vidéo
                    setOnClickListener { context2.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(media.url))) }
                }
                container.addView(videoLink)
            } else {
                val mediaImageView = ImageView(context2).apply {
                    adjustViewBounds = true
                    val maxWidth = getMaxImageWidth(context2)
                    layoutParams = LinearLayout.LayoutParams(
                        maxWidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = 12 }
                }
                mediaImageView.load(media.url) { crossfade(true) }
                // Clic sur l'image média inline
                mediaImageView.setOnClickListener {
                    context2.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(media.url)))
                }
                container.addView(mediaImageView)
            }
        }

        // ── Embeds ──
        for (embed in msg.embeds) {
            // Each embed becomes its own card, placed below the attachments and inline media.
            val embedLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 12 }
                setPadding(28, 24, 28, 24)
                background = GradientDrawable().apply {
                    setColor(0xFF1E1F22.toInt())
                    cornerRadius = 16f
                }
            }

            // Couleur de la barre latérale, rendue opaque (bleu par défaut)
            val accentColor = embed.color?.let { it.toInt() or 0xFF000000.toInt() } ?: 0xFF5B8CFF.toInt()
            embedLayout.background = GradientDrawable().apply {
                setColor(0xFF161A22.toInt())
                cornerRadius = 10f
            }
            // The color's low 32 bits are kept and the alpha is forced to opaque. For example,
            // 0x5865F2 becomes 0xFF5865F2. With no color, the blue default is used.
            val accentBar = View(context).apply {
                setBackgroundColor(accentColor)
                // The bar is 8 px wide. Its MATCH_PARENT height makes it as tall as the row that
                // holds it.
                layoutParams = LinearLayout.LayoutParams(8, LinearLayout.LayoutParams.MATCH_PARENT)
            }
            // The row holds the accent bar first. The content column is added to it later, at the
            // end of this loop.
            val embedRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(accentBar)
            }
            val contentLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 16, 16, 16)
            }

            // ── Auteur ──
            if (embed.authorName != null) {
                val authorView = TextView(context).apply {
                    text = embed.authorName
                    setTextColor(0xFFE8ECF4.toInt())
                    textSize = 13f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                }
                contentLayout.addView(authorView)
            }

            // ── Titre ──
            if (embed.title != null) {
                val titleView = TextView(context).apply {
                    text = embed.title
                    setTextColor(0xFF5B8CFF.toInt())
                    textSize = 15f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    // Clic sur le titre de l'embed
                    if (embed.url != null) {
                        // The title gets a click listener only when the embed has a URL. Otherwise
                        // it is plain bold text.
                        setOnClickListener(MultiActionClickListener(context, 4, embed))
                    }
                }
                contentLayout.addView(titleView)
            }
            // Each optional part is added only when it is non-null. The column order is author,
            // title, description, fields, footer, image.
            if (embed.description != null) {
                val descView = TextView(context).apply {
                    text = embed.description
                    setTextColor(0xFF9AA3B5.toInt())
                    textSize = 14f
                    setPadding(0, 8, 0, 0)
                }
                contentLayout.addView(descView)
            }
            // Each field adds two views, a bold name and then its value. An embed with no fields
            // adds nothing here.
            for (field in embed.fields) {
                val fieldNameView = TextView(context).apply {
                    text = field.name
                    setTextColor(0xFFE8ECF4.toInt())
                    textSize = 13f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    setPadding(0, 12, 0, 0)
                }
                contentLayout.addView(fieldNameView)
                val fieldValueView = TextView(context).apply {
                    text = field.value
                    setTextColor(0xFF9AA3B5.toInt())
                    textSize = 13f
                }
                contentLayout.addView(fieldValueView)
            }
            if (embed.footerText != null) {
                val footerView = TextView(context).apply {
                    text = embed.footerText
                    setTextColor(0xFF6B7280.toInt())
                    textSize = 12f
                    setPadding(0, 16, 0, 0)
                }
                contentLayout.addView(footerView)
            }

            if (embed.image != null) {
                val embedImageView = ImageView(context).apply {
                    adjustViewBounds = true
                    val maxWidth = getMaxImageWidth(context)
                    layoutParams = LinearLayout.LayoutParams(
                        maxWidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = 12 }
                }
                // The image is loaded into a view sized by the same screen-based maximum width as
                // attachments.
                embedImageView.load(embed.image) { crossfade(true) }
                // Clic sur l'image de l'embed
                embedImageView.setOnClickListener(MultiActionClickListener(context, 5, embed.image))
                contentLayout.addView(embedImageView)
            }

            // A width of 0 with weight 1 makes the content column take all the width left after
            // the 8 px bar.
            embedRow.addView(contentLayout, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            embedLayout.addView(embedRow)
            // Cards are added to the container in the same order as msg.embeds.
            container.addView(embedLayout)
        }

        // ── Sondage ──
        if (msg.poll != null) {
            // A local copy is used for the reads below.
            val poll = msg.poll
            val pollLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFF12151C.toInt())
                setPadding(24, 20, 24, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 12 }
                background = GradientDrawable().apply {
                    setColor(0xFF1E1F22.toInt())
                    cornerRadius = 16f
                }
            }
            val questionView = TextView(context).apply {
                text = "📊 ${poll.question}"
                setTextColor(0xFFE8ECF4.toInt())
                textSize = 15f
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            pollLayout.addView(questionView)
            for (option in poll.options) {
                val optionButton = Button(context).apply {
                    // The plural follows the count. For example, 1 gives "1 vote", while 0 and 3
                    // give "0 votes" and "3 votes".
                    text = "${option.label}  ·  ${option.votes} vote${if (option.votes == 1) "" else "s"}"
                    isAllCaps = false
                    textSize = 14f
                    setTextColor(0xFFE8ECF4.toInt())
                    setBackgroundColor(0xFF1E2740.toInt())
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = 10 }
                }
                // A poll vote is reported with the poll id and the chosen option's id.
                optionButton.setOnClickListener(DeferredClickListener(this, poll, option, 1))
                // One full-width button is added per option, in the order of poll.options.
                pollLayout.addView(optionButton)
            }
            container.addView(pollLayout)
        }

        // ── Boutons interactifs ──
        for (row in msg.actionRows) {
            // Each action row becomes one horizontal line of buttons. Buttons that do not fit are
            // not wrapped onto a new line.
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 12 }
            }
            for (button in row.buttons) {
                val buttonView = Button(context).apply {
                    // A button with an emoji shows the emoji, then a space, then its label.
                    val labelPrefix = if (button.emoji != null) "${button.emoji} " else ""
                    text = "$labelPrefix${button.label}"
                    isAllCaps = false
                    textSize = 13f
                    setTextColor(0xFFFFFFFF.toInt())
                    // A style missing from buttonStyles falls back to the same gray as SECONDARY.
                    setBackgroundColor(buttonStyles[button.style] ?: 0xFF4E5058.toInt())
                    // A disabled button cannot be clicked and is dimmed to 45% opacity. An enabled
                    // button is reset to full opacity, which clears any dimming left from an
                    // earlier use of the view.
                    isEnabled = !button.disabled
                    alpha = if (button.disabled) 0.45f else 1f
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = 12 }
                }
                // LINK buttons open an http URL. WEB_ACTION reacts or explains itself. All other
                // styles send the message id and customId.
                if (button.style == "LINK") {
                    // The LINK listener receives the button itself and the context.
                    buttonView.setOnClickListener(MultiActionClickListener(button, 2, context))
                } else if (button.style == "WEB_ACTION") {
                    // The WEB_ACTION listener receives the adapter and the message id as well as
                    // the button.
                    buttonView.setOnClickListener(ActionClickListener(button, this, msg.id, context))
                } else {
                    // A null customId is sent as an empty string, so actionHandler always gets two
                    // non-null strings.
                    buttonView.setOnClickListener { actionHandler(msg.id, button.customId ?: "") }
                }
                rowLayout.addView(buttonView)
            }
            container.addView(rowLayout)
        }
    }

    /**
     * This property is declared after onBindViewHolder but is set when the adapter is constructed.
     * It is therefore ready before any bind reads it.
     */
    private val buttonStyles = mapOf(
        "PRIMARY"    to 0xFF5865F2.toInt(), // Blurple Discord
        "SECONDARY"  to 0xFF4E5058.toInt(),
        "SUCCESS"    to 0xFF248046.toInt(),
        "DANGER"     to 0xFFDA373C.toInt(),
        "LINK"       to 0xFF4E5058.toInt(),
        "WEB_ACTION" to 0xFF4E5058.toInt()
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(view)
    }

    /**
     * The duplicate check scans the whole list by id, and a message whose id is already present is
     * ignored. A new message goes at the end, so with 3 messages it is inserted at position 3.
     */
    fun addMessage(message: Message) {
        if (messages.none { it.id == message.id }) {
            messages.add(message)
            notifyItemInserted(messages.size - 1)
        }
    }
}

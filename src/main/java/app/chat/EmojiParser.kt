/*
 * Splits chat text into an ordered segment list and holds the emoji table used for lookups and
 * search. parseSegments extracts timestamp tags, id mentions and @everyone/@here, then passes each
 * gap to parseEmojis. parseEmojis passes its own gaps to parseMentions, and whatever is still
 * unmatched becomes Text. Emojis are recognised only after loadEmojis has filled the table.
 */
package app.chat

import org.json.JSONObject

object EmojiParser {

    /**
     * One emoji can sit under two keys here: its exact name and a lowercase copy.
     */
    val emojis = HashMap<String, EmojiInfo>()

    fun loadEmojis(json: JSONObject) {
        emojis.clear()

        // A missing or non-array field leaves the table empty, because it was already cleared.
        val arr = json.optJSONArray("emojis") ?: return

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue

            val name = obj.optString("name", "")
            val id = obj.optString("id", "")
            val animated = obj.optBoolean("animated", false)

            if (name.isBlank() || id.isBlank()) continue

            val entry = EmojiInfo(id, animated)
            emojis[name] = entry
            // The lowercase key is only a fallback: it never replaces an emoji stored under that
            // exact name, and when two names differ only in case it keeps the first.
            emojis.putIfAbsent(name.lowercase(), entry)
        }
    }

    fun findEmoji(name: String): EmojiInfo? {

        // Exact case wins; for example 'SMILE' misses its exact key and then finds the 'smile'
        // fallback.
        emojis[name]?.let { return it }

        return emojis[name.lowercase()]
    }

    fun parseSegments(text: String): List<Segment> {
        val segments = mutableListOf<Segment>()

        // Groups 1 and 2 are the timestamp digits and style, and group 3 is the id in <@id> or
        // <@!id>; @everyone and @here fill no group.
        val pattern = Regex("<t:(\\d{9,12})(?::([tTdDfFR]))?>|<@!?(\\d+)>|@everyone|@here")

        var lastEnd = 0

        for (match in pattern.findAll(text)) {

            if (match.range.first > lastEnd) {
                val before = text.substring(lastEnd, match.range.first)
                // Gaps go to emoji parsing and then to name-mention parsing, so tags take priority
                // over both.
                segments.addAll(parseEmojis(before))
            }

            val tsUnix = match.groups[1]?.value
            val tsStyle = match.groups[2]?.value
            val mentionId = match.groups[3]?.value

            when {
                !tsUnix.isNullOrEmpty() -> {
                    val unix = tsUnix.toLong()
                    // A tag without a style letter, such as <t:1700000000>, becomes
                    // Timestamp(1700000000, "f").
                    val style = if (tsStyle.isNullOrEmpty()) "f" else tsStyle
                    segments.add(Timestamp(unix, style))
                }
                !mentionId.isNullOrEmpty() -> {
                    segments.add(Mention(mentionId, mentionId))
                }
                else -> {
                    val raw = match.value
                    // Only @everyone or @here reach this branch, giving for example
                    // Mention("everyone", null).
                    val raw2 = raw.removePrefix("@")
                    segments.add(Mention(raw2, null))
                }
            }

            lastEnd = match.range.last + 1
        }

        if (lastEnd < text.length) {
            val remaining = text.substring(lastEnd)
            segments.addAll(parseEmojis(remaining))
        }

        // Only empty input yields no segments; it becomes a single empty Text.
        return segments.ifEmpty { listOf(Text(text)) }
    }

    fun parseMentions(text: String): MutableList<Segment> {
        val segments = mutableListOf<Segment>()

        // The @ must begin the text or follow one whitespace character, and name characters are
        // taken greedily, so '@bob.' looks up 'bob.'.
        val pattern = Regex("(?:^|\\s)@([A-Za-z0-9._\\-À-ÿ]{1,32})")

        var lastEnd = 0

        for (match in pattern.findAll(text)) {

            val username = match.groups[1]?.value ?: continue

            // These are skipped in any case, so '@Everyone' stays plain text; parseSegments
            // handles only the exact lowercase forms.
            if (username.equals("everyone", true) || username.equals("here", true)) continue

            // A skipped match does not advance lastEnd, so its text ends up in the next Text
            // segment.
            val user = UserCache.getUserByName(username) ?: continue

            // When the match starts on the whitespace before @, start moves past it so the space
            // stays in the preceding Text.
            val start = match.range.first + (if (text[match.range.first] == '@') 0 else 1)

            if (start > lastEnd) {
                segments.add(Text(text.substring(lastEnd, start)))
            }

            segments.add(Mention(username, user.userId))

            lastEnd = match.range.last + 1
        }

        if (lastEnd < text.length) {
            segments.add(Text(text.substring(lastEnd)))
        }

        return segments
    }

    fun parseEmojis(text: String): MutableList<Segment> {
        val segments = mutableListOf<Segment>()

        val pattern = Regex(":([a-zA-Z0-9_]+):")

        var lastEnd = 0

        for (match in pattern.findAll(text)) {

            val name = match.groups[1]?.value ?: continue

            // An unknown :name: stays in the gap text that goes to mention parsing.
            val emoji = findEmoji(name) ?: continue

            if (match.range.first > lastEnd) {
                val before = text.substring(lastEnd, match.range.first)
                segments.addAll(parseMentions(before))
            }

            segments.add(Emoji(name, emoji.id, emoji.animated))

            lastEnd = match.range.last + 1
        }

        if (lastEnd < text.length) {
            val remaining = text.substring(lastEnd)
            segments.addAll(parseMentions(remaining))
        }

        return segments
    }

    fun searchEmojis(flag: Int, query: String): List<Pair<String, EmojiInfo>> {

        // Bit 0x2 removes the five-result cap; bit 0x4 keeps only the case-insensitive order.
        val limit = if ((flag and 0x2) != 0) Int.MAX_VALUE else 5

        val sortMode = if ((flag and 0x4) != 0) 0 else 1
        val q = query.trim().lowercase()

        val seen = HashSet<String>()

        val results = mutableListOf<Pair<String, EmojiInfo>>()

        // Names that differ only in case count once, and HashMap iteration order decides which
        // spelling is kept.
        for ((n, entry) in emojis) {

            val key = n.lowercase()

            if (seen.contains(key)) continue

            if (q.isEmpty() || key.contains(q)) {
                seen.add(key)
                results.add(Pair(n, entry))
            }
        }

        results.sortWith(compareBy { it.first.lowercase() })

        if (sortMode != 0) {
            // The case-sensitive re-sort puts uppercase names first, so 'Zed' comes before
            // 'apple'.
            results.sortWith(compareBy { it.first })
        }

        return results.take(limit)
    }
}

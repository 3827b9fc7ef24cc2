package app.parser

import app.chat.ActionRow
import app.chat.Attachment
import app.chat.ButtonSpec
import app.chat.Embed
import app.chat.EmbedField
import app.chat.EmojiParser
import app.chat.Media
import app.chat.Message
import app.chat.Poll
import app.chat.PollOption
import app.chat.Profile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the server's JSON into the chat model. Absent or JSON-null keys give null, never "null".
 */
object MessageParser {

    /** Reads "messages", oldest first; an item that is not an object is skipped. */
    fun parse(json: JSONObject): List<Message> {
        val arr = json.optJSONArray("messages") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { parseMessage(it) }
    }

    fun parseProfile(json: JSONObject) = Profile(
        json.optString("id"),
        json.optString("pseudo", "?"),
        str(json, "bio"),
        str(json, "avatar_url"),
        str(json, "discord_avatar"),
        json.optInt("nb_messages"),
        json.optInt("bobcoins"),
        str(json, "date_arrivee"),
        json.optInt("level"),
        str(json, "rang"),
        objects(json.optJSONArray("badges")) { it as? String }
    )

    private fun parseMessage(o: JSONObject): Message {
        val id = o.optLong("id")
        val attachments = objects(o.optJSONArray("attachments")) {
            val a = it as? JSONObject ?: return@objects null
            Attachment(a.optString("url"), str(a, "filename"), a.optBoolean("is_image"))
        }
        // An uploaded image comes as type "image" with its url.
        if (o.optString("type") == "image" && str(o, "url") != null) {
            attachments.add(0, Attachment(o.optString("url"), str(o, "filename"), true))
        }
        val poll = o.optJSONObject("poll")?.let { p ->
            Poll(p.optLong("id"), id, p.optString("question"), objects(p.optJSONArray("options")) {
                val opt = it as? JSONObject ?: return@objects null
                PollOption(opt.optString("id"), opt.optString("label"), opt.optInt("votes"))
            })
        }
        return Message(
            id,
            o.optString("username", "?"),
            str(o, "user_id"),
            str(o, "avatar_url"),
            EmojiParser.parseSegments(o.optString("content")),
            str(o, "timestamp"),
            o.optBoolean("bot"),
            objects(o.optJSONArray("embeds")) { (it as? JSONObject)?.let(::parseEmbed) },
            attachments,
            poll,
            objects(o.optJSONArray("components")) { row ->
                (row as? JSONObject)?.let { r -> ActionRow(objects(r.optJSONArray("buttons")) { (it as? JSONObject)?.let(::parseButton) }) }
            },
            objects(o.optJSONArray("media")) { m -> (m as? JSONObject)?.let { Media(it.optString("kind"), it.optString("url")) } }
        )
    }

    private fun parseEmbed(e: JSONObject) = Embed(
        str(e, "title"),
        str(e, "url"),
        str(e, "description"),
        if (e.has("color") && !e.isNull("color")) e.optInt("color") else null,
        e.optJSONObject("author")?.let { str(it, "name") },
        e.optJSONObject("author")?.let { str(it, "icon_url") },
        e.optJSONObject("footer")?.let { str(it, "text") },
        e.optJSONObject("thumbnail")?.let { str(it, "url") },
        e.optJSONObject("image")?.let { str(it, "url") },
        objects(e.optJSONArray("fields")) {
            val f = it as? JSONObject ?: return@objects null
            EmbedField(f.optString("name"), f.optString("value"), f.optBoolean("inline"))
        }
    )

    private fun parseButton(b: JSONObject) = ButtonSpec(
        b.optString("style", "SECONDARY"),
        b.optString("label"),
        str(b, "emoji"),
        str(b, "custom_id"),
        str(b, "url"),
        b.optBoolean("disabled"),
        b.optJSONObject("web_action")
    )

    /** The string at key, or null when it is absent or JSON null. */
    fun str(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.optString(key)

    /** The non-null results of map over arr's items; an absent array gives an empty list. */
    fun <T> objects(arr: JSONArray?, map: (Any?) -> T?): ArrayList<T> {
        val out = ArrayList<T>()
        if (arr != null) for (i in 0 until arr.length()) map(arr.opt(i))?.let { out.add(it) }
        return out
    }
}

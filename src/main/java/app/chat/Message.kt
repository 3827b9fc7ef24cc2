/*
 * One chat message: author details, parsed text segments, and attached embeds, attachments, poll,
 * action rows and inline media.
 */
package app.chat

data class Message(
    val id: Long,
    val author: String,
    val userId: String?,
    val avatarUrl: String?,
    val segments: List<Segment>,
    val timestamp: String?,
    val isBot: Boolean,
    val embeds: List<Embed>,
    val attachments: List<Attachment>,
    val poll: Poll?,
    val actionRows: List<ActionRow>,
    val inlineMedia: ArrayList<Media>
)

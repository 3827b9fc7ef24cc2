/*
 * Holds one rich embed: optional texts, colour, author, footer, images and its fields.
 */
package app.chat

data class Embed(
    val title: String?,
    val url: String?,
    val description: String?,
    val color: Int?,
    val authorName: String?,
    val authorIcon: String?,
    val footerText: String?,
    val thumbnail: String?,
    val image: String?,
    val fields: ArrayList<EmbedField>
)

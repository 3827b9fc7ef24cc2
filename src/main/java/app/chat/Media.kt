/*
 * One inline media item in a message, given by kind and URL.
 */
package app.chat

data class Media(
    val kind: String,
    val url: String
)

/*
 * Identifies a custom emoji by its id and whether it is animated.
 */
package app.chat

data class EmojiInfo(val id: String, val animated: Boolean)

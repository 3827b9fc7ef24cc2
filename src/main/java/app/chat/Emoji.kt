/*
 * One custom emoji within parsed message text, with id and animation flag.
 */
package app.chat

data class Emoji(val name: String, val id: String, val animated: Boolean) : Segment()

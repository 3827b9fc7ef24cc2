/*
 * One named value inside an embed, optionally shown inline beside others.
 */
package app.chat

data class EmbedField(val name: String, val value: String, val inline: Boolean)

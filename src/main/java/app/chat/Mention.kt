/*
 * A mention segment; userId is null for @everyone and @here.
 */
package app.chat

data class Mention(val raw: String, val userId: String?) : Segment()

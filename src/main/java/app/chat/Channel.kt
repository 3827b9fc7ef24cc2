/*
 * Names one chat channel by slug and title, with optional topic and voice flag.
 */
package app.chat

data class Channel(val slug: String, val name: String, val topic: String?, val isVoice: Boolean)

/*
 * A run of plain text lying between other parsed segments.
 */
package app.chat

data class Text(val text: String) : Segment()

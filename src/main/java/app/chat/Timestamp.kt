/*
 * A timestamp tag segment: its unix value and one-letter display style.
 */
package app.chat

data class Timestamp(val unix: Long, val style: String) : Segment()

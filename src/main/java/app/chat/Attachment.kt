/*
 * Holds one attachment's link, optional file name and whether it is an image.
 */
package app.chat

data class Attachment(val url: String, val filename: String?, val isImage: Boolean)

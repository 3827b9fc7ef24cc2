/*
 * Identifies one server by its numeric id, with its display name.
 */
package app.chat

data class Server(val id: Long, val name: String)

/*
 * A known chat user, indexed in UserCache by id and lowercase name.
 */
package app.chat

data class User(
    val userId: String,
    val username: String,
    val avatarUrl: String?
)

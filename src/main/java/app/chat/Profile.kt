/*
 * A user's profile: identity, avatars, message count, coins, arrival date, level, rank and badges.
 */
package app.chat

data class Profile(
    val id: String,
    val pseudo: String,
    val bio: String?,
    val avatarUrl: String?,
    val discordAvatar: String?,
    val nbMessages: Int,
    val bobcoins: Int,
    val dateArrivee: String?,
    val level: Int,
    val rang: String?,
    val badges: ArrayList<String>
)

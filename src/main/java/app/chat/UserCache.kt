/*
 * Caches users by id and by lowercase name, plus the current user, for name-mention lookups. Every
 * method synchronizes on the object.
 */
package app.chat

object UserCache {

    val usersById = LinkedHashMap<String, User>()

    val usersByName = HashMap<String, User>()

    var currentUser: User? = null

    @Synchronized
    fun addUser(user: User) {
        usersById[user.userId] = user
        // A later user with the same lowercase name replaces the earlier one here.
        usersByName[user.username.lowercase()] = user
    }

    @Synchronized
    fun addUserIfValid(userId: String?, username: String?, avatarUrl: String?) {
        if (userId.isNullOrBlank() || username.isNullOrBlank()) return
        addUser(User(userId, username, avatarUrl))
    }

    @Synchronized
    fun getUserByName(name: String): User? {
        return usersByName[name.lowercase()]
    }

    @Synchronized
    fun getUsernameById(id: String): String? = usersById[id]?.username

    @Synchronized
    fun setCurrentUser(userId: String?, username: String?, avatarUrl: String?) {
        // A blank id leaves currentUser unchanged, and a null name is stored as '?'.
        if (userId.isNullOrBlank()) return
        currentUser = User(userId, username ?: "?", avatarUrl)
        addUser(currentUser!!)
    }
}

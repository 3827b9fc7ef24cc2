package app.chat

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Holds the session cookies in memory, seeded with the stored ones; every change hands the whole
 * list to onSave so it can be persisted.
 */
class SessionCookieJar(initial: List<Cookie>, private val onSave: (List<Cookie>) -> Unit) : CookieJar {
    private val cookies = ArrayList(initial)

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces the one with the same name, domain and path.
        for (c in cookies) {
            this.cookies.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
            this.cookies.add(c)
        }
        onSave(ArrayList(this.cookies))
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return cookies.filter { it.expiresAt > now && it.matches(url) }
    }
}

/*
 * Keeps the HTTP session's cookies in shared preferences as one JSON array string under the key
 * "cookies". saveCookies writes each cookie's name, value, domain, path, expiry and two flags,
 * replacing whatever was stored before. loadCookies rebuilds cookies from those same fields. The
 * two form a round trip, so a key renamed in one must be renamed in the other.
 */
package app.chat

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import org.json.JSONArray
import org.json.JSONObject

class CookieStore(activity: Context) {

    val prefs: SharedPreferences =
        activity.getSharedPreferences("cyveto_session", 0)

    fun loadCookies(): List<Cookie> {
        // When nothing has been saved yet, the result is an empty list rather than an error.
        val json = prefs.getString("cookies", null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            val result = mutableListOf<Cookie>()
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // The stored secure flag is read back; a cookie stored without it is not secure. A
                // missing expiresAt falls back to a far-future time.
                val builder = Cookie.Builder()
                    .name(o.getString("name"))
                    .value(o.getString("value"))
                    .domain(o.getString("domain"))
                    .path(o.getString("path"))
                    .expiresAt(
                        o.optLong("expiresAt", 253402300799999L)
                    )
                if (o.optBoolean("secure")) {
                    builder.secure()
                }
                if (o.optBoolean("httpOnly")) {
                    builder.httpOnly()
                }
                builder.build()?.let { result.add(it) }
            }
            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun saveCookies(cookies: List<Cookie>) {
        val array = JSONArray()
        for (c in cookies) {
            val o = JSONObject()
            o.put("name", c.name)
            o.put("value", c.value)
            o.put("domain", c.domain)
            o.put("path", c.path)
            o.put("expiresAt", c.expiresAt)
            o.put("secure", c.secure)
            o.put("httpOnly", c.httpOnly)
            array.put(o)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("cookies", array.toString()).apply()
    }
}

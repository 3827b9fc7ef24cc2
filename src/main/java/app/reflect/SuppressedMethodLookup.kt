/*
 * Looks up Throwable's public addSuppressed method once by reflection, when the object is first
 * used. The result is stored in addSuppressedMethod, which stays null if no matching method is
 * found. @JvmField lets Java read it as a plain static field.
 */
package app.reflect

import java.lang.reflect.Method

object SuppressedMethodLookup {
    @JvmField
    val addSuppressedMethod: Method?

    init {
        var i = 0
        val methods = Throwable::class.java.methods
        val length = methods.size
        var method: Method? = null
        while (true) {
            if (i >= length) {
                break
            }
            val m = methods[i]
            if (m.name == "addSuppressed") {
                val parameterTypes = m.parameterTypes
                // Only the overload taking a single Throwable is accepted.
                if (parameterTypes.size == 1 && parameterTypes[0] == Throwable::class.java) {
                    method = m
                    break
                }
            }
            i++
        }
        addSuppressedMethod = method
        for (m2 in methods) {
            if (m2.name == "getSuppressed") {
                break
            }
        }
    }
}

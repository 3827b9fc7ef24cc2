/*
 * Holds extras in an insertion-ordered map; equality, hashing and the text form depend only on
 * that map, so any two instances with equal entries compare equal.
 */
package app.extras

import java.util.LinkedHashMap

abstract class CreationExtras internal constructor() {
    /**
     * すべての追加事項を内部Mapに保存します。
     */
    internal val extras: LinkedHashMap<Any?, Any?> = LinkedHashMap()

    final override fun equals(other: Any?): Boolean = other is CreationExtras && extras == other.extras

    final override fun hashCode(): Int = extras.hashCode()

    final override fun toString(): String = "CreationExtras(extras=$extras)"
}

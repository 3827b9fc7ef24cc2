package app.enums

import java.io.Serializable

class EnumEntriesList<E : Enum<E>>(
    @JvmField val entries: Array<E>
) : AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int get() = entries.size

    override fun get(index: Int): E {
        // Checked explicitly so the error reports both the index and the size.
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    /** Returns `true` if the specified [element] is contained in this array. */
    override fun contains(element: E): Boolean {
        // An ordinal lookup plus an identity check runs in constant time. A constant with the same
        // ordinal but from another enum fails the === check.
        return entries.getOrNull(element.ordinal) === element
    }

    /** Returns the array index of the specified [element] or the value `-1`, if it is not in the array. */
    override fun indexOf(element: E): Int {
        if (element is Enum<*>) {
            val ordinal = element.ordinal
            val enumEntitiesValue = entries.getOrNull(ordinal)
            if (enumEntitiesValue === element) {
                return ordinal
            }
        }
        return -1
    }

    /** Returns the array index of the specified [element] or the value `-1`, if it is not in the array. */
    override fun lastIndexOf(element: E): Int = indexOf(element)
}

package app.fragment

import b1.v_2

/**
 * An exception tied to a fragment.
 */
class FragmentException(
    @JvmField
    val fragment: v_2,
    message: String?
) : RuntimeException(message)

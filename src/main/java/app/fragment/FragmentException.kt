package app.fragment

import androidx.fragment.app.Fragment

/**
 * An exception tied to a fragment.
 */
class FragmentException(
    @JvmField
    val fragment: Fragment,
    message: String?
) : RuntimeException(message)

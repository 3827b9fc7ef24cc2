package app.extras

/**
 * The CreationExtras with no entries.
 */
object Empty : CreationExtras()

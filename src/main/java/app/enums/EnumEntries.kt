package app.enums

/**
 * The list view of an enum's entries that EnumEntriesList implements.
 */
interface EnumEntries<E> : List<E>

package app.enums

/**
 * The list view of an enum's entries that EnumEntriesList implements.
 */
interface a_2<E> : List<E>

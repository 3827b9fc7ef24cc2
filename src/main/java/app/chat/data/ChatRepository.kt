package app.chat.data

/**
 * The items that ChatTransformer.transform walks, in order.
 */
class ChatRepository(val items: List<Any?>)

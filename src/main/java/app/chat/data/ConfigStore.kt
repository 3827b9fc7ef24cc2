package app.chat.data

/**
 * Maps each item before ChatTransformer.transform emits it.
 */
fun interface ConfigStore {
    fun apply(item: Any?): Any?
}

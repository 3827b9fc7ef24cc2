package app.chat

/**
 * id is typed Any, so equality depends on that value's own equals.
 */
data class PollOption(
    val id: Any,
    val label: String,
    val votes: Int
)

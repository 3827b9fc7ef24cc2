package app.chat

/**
 * id is the option id that a vote sends.
 */
data class PollOption(
    val id: String,
    val label: String,
    val votes: Int
)

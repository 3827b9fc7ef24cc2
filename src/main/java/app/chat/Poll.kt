package app.chat

/**
 * id is what a vote names; messageId is the message that carries the poll.
 */
data class Poll(val id: Long, val messageId: Long, val question: String, val options: List<PollOption>)

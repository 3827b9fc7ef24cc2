package app.chat

/**
 * One row of message buttons, in display order.
 */
data class ActionRow(val buttons: List<ButtonSpec>)

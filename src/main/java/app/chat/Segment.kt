package app.chat

/**
 * One piece of a parsed message body: Text, Emoji, Mention or Timestamp.
 */
sealed class Segment

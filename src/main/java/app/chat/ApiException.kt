package app.chat

/**
 * A non-2xx reply; the message is the server's "error" text. RestClient does not retry it.
 */
class ApiException(message: String) : Exception(message)

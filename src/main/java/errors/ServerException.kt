package errors

/** The server refused a request with a message for the user. */
class ServerException(message: String?) : Exception(message)

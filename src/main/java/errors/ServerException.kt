/*
 * Exception that carries only a message, which may be null.
 */
package errors

class ServerException(message: String?) : Exception(message)

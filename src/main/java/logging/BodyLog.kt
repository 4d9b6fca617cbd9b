/*
 * Plain record of host, type, error text and an optional token.
 */
package logging

data class BodyLog(val host: String, val type: String, val error: String, val token: String?)

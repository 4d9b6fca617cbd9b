package logging

/** An error report sent to the shop's log endpoint. */
data class BodyLog(val host: String, val type: String, val error: String, val token: String?)

/*
 * Chat status read through accessor methods over private fields.
 */
package models

class ChatInfo(private val closed: Boolean, private val queue: Int?, private val operator: Operator) {
    fun isClosed() = closed
    /**
     * Any non-null queue value, including 0, counts as queued.
     */
    fun isInQueue() = queue != null
    fun queueInfo() = queue
    fun operator() = operator

    class Operator(private val name: String?, private val avatarUrl: String?) {
        fun name() = name
        fun avatarUrl() = avatarUrl
    }
}

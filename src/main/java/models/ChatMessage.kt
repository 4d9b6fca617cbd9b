/*
 * Chat message whose id is exposed only through id().
 */
package models

data class ChatMessage(private val id: String, val type: String, val text: String?, val url: String?, val isOperator: Boolean) {
    fun id() = id
}

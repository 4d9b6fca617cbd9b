/*
 * The private fields are read through accessor functions but still count in equals and toString.
 */
package entities

data class StopListItem(val id: Int, val name: String, private val title: String? = null) {
    fun title() = title
}

data class StopListMessage(private val text: String, private val itemId: Int) {
    fun text() = text
    fun itemId() = itemId
}

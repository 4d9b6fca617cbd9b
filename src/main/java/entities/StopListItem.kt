package entities

/** A dish the restaurant can't make now; [title] heads the list it is the first of, when it has one. */
data class StopListItem(val id: Int, val name: String, private val title: String? = null) {
    fun title() = title
}

/** A question about one dish of the stop list. */
data class StopListMessage(private val text: String, private val itemId: Int) {
    fun text() = text
    fun itemId() = itemId
}

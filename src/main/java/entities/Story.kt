package entities

/** A story of the strip: its preview picture, the promo page it opens, its title. */
data class Story(val previewPath: String, val pageId: Int?, val title: String)

/** An order on its way, for the strip of current orders. */
data class CurrentOrder(val orderId: Int, val number: String, val status: String)

/** A delivered order the user may rate. */
data class ScoreOrderInfo(val orderId: Int, val number: String, val date: java.util.Date, val photos: List<String>)

/*
 * Plain data holders for a story preview, a current order's status, and an order with photo paths.
 */
package entities

data class Story(val previewPath: String, val pageId: Int?, val title: String)

data class CurrentOrder(val orderId: Int, val number: String, val status: String, val statusName: String)

data class ScoreOrderInfo(val orderId: Int, val number: String, val date: java.util.Date, val photos: List<String>)

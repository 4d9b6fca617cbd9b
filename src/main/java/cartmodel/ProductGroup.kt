/*
 * A named, priced group of items, each carrying only a quantity.
 */
package cartmodel

class ProductGroup(val name: String, val price: Double, val items: List<Item>) {
    class Item(val quantity: Int)
}

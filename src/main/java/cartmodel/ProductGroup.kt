package cartmodel

/** Additional products of one kind in the cart (sauces, cutlery...): their name, total price and lines. */
class ProductGroup(val name: String, val price: Double, val items: List<Item>) {
    class Item(val quantity: Int)
}

package args

class CartItemArgs(id: Int, modifiers: List<Any>?, isMutableItem: Boolean, selectedComboModifiers: List<Int>?)

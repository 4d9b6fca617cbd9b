package adapters

import androidx.recyclerview.widget.RecyclerView
import entities.CartItem

class RecommendedAdapter(onAdd: (CartItem) -> Unit, onRemove: (CartItem) -> Unit, onClick: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun setItems(items: List<CartItem>) = Unit
    fun removeItem(id: Int) = Unit
    override fun getItemCount() = 0
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): RecyclerView.ViewHolder = TODO("joins later")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = TODO("joins later")
}

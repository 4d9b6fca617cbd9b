package adapters

import utils.DeclensionUtils
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import appsettings.CatalogConfig
import databinding.ItemCatalogCategoryBinding
import databinding.ItemCatalogProductBinding
import extensions.dp
import items.CatalogItem
import items.ProductItem
import models.CategoryHeaderItem
import ru.obterel.android.R
import spacing.SpacingItemDecoration

/**
 * The home screen's catalog: category headers and product cells. As a grid ([CatalogConfig.isGrid]) it shows the items
 * as submitted (headers spanning the width, products in cells); otherwise only the headers, each with its products in a
 * horizontal row. A header's title click hands on the category's id, a product click the product's id.
 */
class CatalogAdapter(
    private val config: CatalogConfig,
    private val onCategoryClick: (Int) -> Unit,
    private val onProductClick: (Int) -> Unit,
) : ListAdapter<CatalogItem, RecyclerView.ViewHolder>(CatalogDiff) {

    /** Recycled product cells shared by the horizontal rows of every header. */
    private val productsPool = RecyclerView.RecycledViewPool()

    /** Shows [items]: all of them as a grid, else only the category headers (with their products in rows). */
    fun submitCatalog(items: List<CatalogItem>) {
        if (config.isGrid) {
            submitList(items)
        } else {
            val productsByCategory = items.filterIsInstance<ProductItem>().groupBy { it.categoryId }
            val headers = items.filterIsInstance<CategoryHeaderItem>().map { header ->
                if (header.products.isEmpty()) {
                    header.copy(products = productsByCategory[header.categoryId].orEmpty())
                } else {
                    header
                }
            }
            submitList(headers)
        }
    }

    /** The position of the header of the category [categoryId] in the current list, -1 when absent. */
    fun getCategoryPosition(categoryId: Int): Int =
        currentList.indexOfFirst { it is CategoryHeaderItem && it.categoryId == categoryId }

    /** The category of the item at [position] (a header's or a product's), null when there is none. */
    fun getCategoryIdAt(position: Int): Int? =
        when (val item = currentList.getOrNull(position)) {
            is CategoryHeaderItem -> item.categoryId
            is ProductItem -> item.categoryId
            else -> null
        }

    override fun getItemViewType(position: Int): Int =
        when (val item = getItem(position)) {
            is CategoryHeaderItem -> VIEW_TYPE_CATEGORY
            is ProductItem -> VIEW_TYPE_PRODUCT
            else -> throw IllegalStateException("Unknown catalog item: $item")
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_CATEGORY -> CategoryViewHolder(
                ItemCatalogCategoryBinding.inflate(inflater, parent),
                showProducts = !config.isGrid,
                productsPool = productsPool,
                onCategoryClick = onCategoryClick,
                onProductClick = onProductClick,
            )
            else -> ProductViewHolder(ItemCatalogProductBinding.inflate(inflater, parent), onProductClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CategoryViewHolder -> holder.bind(getItem(position) as CategoryHeaderItem)
            is ProductViewHolder -> holder.bind(getItem(position) as ProductItem)
        }
    }

    /** A category's header: its title and, when the catalog is not a grid, its products in a horizontal row. */
    class CategoryViewHolder(
        val binding: ItemCatalogCategoryBinding,
        private val showProducts: Boolean,
        productsPool: RecyclerView.RecycledViewPool,
        onCategoryClick: (Int) -> Unit,
        onProductClick: (Int) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        val productsAdapter: ProductsAdapter = ProductsAdapter(onProductClick)

        private var categoryId: Int? = null

        init {
            binding.rvProducts.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false).apply {
                    recycleChildrenOnDetach = true
                }
                setRecycledViewPool(productsPool)
                addItemDecoration(SpacingItemDecoration(16.dp, 8.dp))
                adapter = productsAdapter
                isVisible = showProducts
            }
            binding.categoryTitle.setOnClickListener {
                categoryId?.let(onCategoryClick)
            }
        }

        fun bind(item: CategoryHeaderItem) {
            categoryId = item.categoryId
            binding.categoryTitle.text = item.name
            binding.rvProducts.isVisible = showProducts
            productsAdapter.submitList(if (showProducts) item.products else emptyList())
        }
    }

    /** A product's cell: name, weight, price and the badge with how many of it the cart holds. */
    class ProductViewHolder(
        val binding: ItemCatalogProductBinding,
        onProductClick: (Int) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        private var productId: Int? = null

        init {
            binding.productCount.background = GradientDrawable().apply {
                setColor(BADGE_COLOR)
                cornerRadius = 12.dp.toFloat()
            }
            binding.root.setOnClickListener {
                productId?.let(onProductClick)
            }
        }

        fun bind(item: ProductItem) {
            productId = item.id
            val context = binding.root.context
            binding.productName.text = item.name
            binding.productTags.setTags(item.tagIcons, item.hasDiscount, isSmallComponent = true)
            binding.productPrice.text = context.getString(R.string.catalog_price, DeclensionUtils.formatPrice(item.price))
            binding.productWeight.text = item.weight.orEmpty()
            binding.productWeight.isVisible = !item.weight.isNullOrBlank()
            binding.productCount.text = item.count.toString()
            binding.productCount.contentDescription =
                context.getString(R.string.catalog_product_in_cart, item.count)
            binding.productCount.isVisible = item.count > 0
        }
    }

    private object CatalogDiff : DiffUtil.ItemCallback<CatalogItem>() {
        override fun areItemsTheSame(oldItem: CatalogItem, newItem: CatalogItem): Boolean =
            when {
                oldItem is CategoryHeaderItem && newItem is CategoryHeaderItem -> oldItem.categoryId == newItem.categoryId
                oldItem is ProductItem && newItem is ProductItem -> oldItem.id == newItem.id
                else -> false
            }

        override fun areContentsTheSame(oldItem: CatalogItem, newItem: CatalogItem): Boolean = oldItem == newItem
    }

    companion object {
        private const val VIEW_TYPE_CATEGORY = 0
        private const val VIEW_TYPE_PRODUCT = 1
        private const val BADGE_COLOR = 0xFFE53935.toInt()
    }
}

/** The products of one category in a horizontal row (a non-grid catalog); a click hands on the product's id. */
class ProductsAdapter(
    private val onProductClick: (Int) -> Unit,
) : ListAdapter<ProductItem, CatalogAdapter.ProductViewHolder>(ProductDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogAdapter.ProductViewHolder {
        val binding = ItemCatalogProductBinding.inflate(LayoutInflater.from(parent.context), parent)
        binding.root.layoutParams = binding.root.layoutParams.apply { width = ROW_CELL_WIDTH_DP.dp }
        return CatalogAdapter.ProductViewHolder(binding, onProductClick)
    }

    override fun onBindViewHolder(holder: CatalogAdapter.ProductViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    private object ProductDiff : DiffUtil.ItemCallback<ProductItem>() {
        override fun areItemsTheSame(oldItem: ProductItem, newItem: ProductItem): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: ProductItem, newItem: ProductItem): Boolean = oldItem == newItem
    }

    private companion object {
        const val ROW_CELL_WIDTH_DP = 150
    }
}

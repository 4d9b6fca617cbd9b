/*
 * Drives a catalog screen in two modes chosen by config.isGrid. In grid mode the submitted
 * category headers and products are shown flat, each as its own row. Otherwise only headers are
 * submitted, each carrying its products, and every header row holds a horizontal list driven by
 * ProductsAdapter. All those inner lists share one pool of recycled product views. Product cells
 * in both modes use ProductViewHolder, and clicks report category or product ids through the
 * constructor callbacks.
 */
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

class CatalogAdapter(
    private val config: CatalogConfig,
    private val onCategoryClick: (Int) -> Unit,
    private val onProductClick: (Int) -> Unit,
) : ListAdapter<CatalogItem, RecyclerView.ViewHolder>(CatalogDiff) {

    /**
     * Shared by every category row's inner list, so product views scrolled away in one category
     * can be reused by another instead of being inflated again.
     */
    private val productsPool = RecyclerView.RecycledViewPool()

    /**
     * In list mode each header with no products gets those whose categoryId matches, grouped from
     * the same input, while headers that already carry products keep them. Standalone ProductItems
     * are then not submitted, since only headers are. For example, an empty header for category 5
     * and two category 5 products become one row holding both.
     */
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

    /**
     * Returns -1 when no header has this id; product rows never match.
     */
    fun getCategoryPosition(categoryId: Int): Int =
        currentList.indexOfFirst { it is CategoryHeaderItem && it.categoryId == categoryId }

    /**
     * Null for positions outside the list or for items that are neither headers nor products.
     */
    fun getCategoryIdAt(position: Int): Int? =
        when (val item = currentList.getOrNull(position)) {
            is CategoryHeaderItem -> item.categoryId
            is ProductItem -> item.categoryId
            else -> null
        }

    /**
     * Any other CatalogItem subtype throws, so only headers and products may be submitted.
     */
    override fun getItemViewType(position: Int): Int =
        when (val item = getItem(position)) {
            is CategoryHeaderItem -> VIEW_TYPE_CATEGORY
            is ProductItem -> VIEW_TYPE_PRODUCT
            else -> throw IllegalStateException("Unknown catalog item: $item")
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Header rows show their inner product list only outside grid mode, where products are
            // not rows of their own.
            VIEW_TYPE_CATEGORY -> CategoryViewHolder(
                ItemCatalogCategoryBinding.inflate(inflater, parent, false),
                showProducts = !config.isGrid,
                productsPool = productsPool,
                onCategoryClick = onCategoryClick,
                onProductClick = onProductClick,
            )
            else -> ProductViewHolder(ItemCatalogProductBinding.inflate(inflater, parent, false), onProductClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CategoryViewHolder -> holder.bind(getItem(position) as CategoryHeaderItem)
            is ProductViewHolder -> holder.bind(getItem(position) as ProductItem)
        }
    }

    class CategoryViewHolder(
        val binding: ItemCatalogCategoryBinding,
        private val showProducts: Boolean,
        productsPool: RecyclerView.RecycledViewPool,
        onCategoryClick: (Int) -> Unit,
        onProductClick: (Int) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Each category row owns one inner adapter for its lifetime; bind only swaps the list it
         * shows.
         */
        val productsAdapter: ProductsAdapter = ProductsAdapter(onProductClick)

        /**
         * Null until the first bind, and title clicks are ignored while it is null.
         */
        private var categoryId: Int? = null

        init {
            binding.rvProducts.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false).apply {
                    // Lets the inner list's children return to the shared pool when it is
                    // detached, so other category rows can reuse them.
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
            // In grid mode an empty list is submitted so the hidden inner list holds no product
            // views.
            productsAdapter.submitList(if (showProducts) item.products else emptyList())
        }
    }

    class ProductViewHolder(
        val binding: ItemCatalogProductBinding,
        onProductClick: (Int) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        private var productId: Int? = null

        init {
            // The badge background is built once per holder rather than on every bind, with 12 dp
            // converted to pixels as corner radius.
            binding.productCount.background = GradientDrawable().apply {
                setColor(BADGE_COLOR)
                cornerRadius = 12.dp.toFloat()
            }
            // The listener is set once and reads productId at click time, so it follows whatever
            // product the holder was last bound to.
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
            // Text is reset to empty for null and the view hidden for blank, so a recycled cell
            // shows no stale weight.
            binding.productWeight.isVisible = !item.weight.isNullOrBlank()
            binding.productCount.text = item.count.toString()
            binding.productCount.contentDescription =
                context.getString(R.string.catalog_product_in_cart, item.count)
            // The badge shows only for a count above 0.
            binding.productCount.isVisible = item.count > 0
        }
    }

    private object CatalogDiff : DiffUtil.ItemCallback<CatalogItem>() {
        override fun areItemsTheSame(oldItem: CatalogItem, newItem: CatalogItem): Boolean =
            when {
                // A header and a product are never the same item, even with equal numeric ids.
                oldItem is CategoryHeaderItem && newItem is CategoryHeaderItem -> oldItem.categoryId == newItem.categoryId
                oldItem is ProductItem && newItem is ProductItem -> oldItem.id == newItem.id
                else -> false
            }

        override fun areContentsTheSame(oldItem: CatalogItem, newItem: CatalogItem): Boolean = oldItem == newItem
    }

    companion object {
        private const val VIEW_TYPE_CATEGORY = 0
        private const val VIEW_TYPE_PRODUCT = 1
        /**
         * The hex literal exceeds Int range and is a Long; toInt keeps its bits as a negative Int
         * ARGB value.
         */
        private const val BADGE_COLOR = 0xFFE53935.toInt()
    }
}

/**
 * Feeds the horizontal product list inside each category row, reusing
 * CatalogAdapter.ProductViewHolder.
 */
class ProductsAdapter(
    private val onProductClick: (Int) -> Unit,
) : ListAdapter<ProductItem, CatalogAdapter.ProductViewHolder>(ProductDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogAdapter.ProductViewHolder {
        val binding = ItemCatalogProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Inflating with the parent gives the root layout params, whose width is overwritten to
        // 150 dp in pixels before the holder is created.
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

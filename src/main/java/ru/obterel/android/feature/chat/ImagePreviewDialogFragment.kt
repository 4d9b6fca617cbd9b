/*
 * Shows one image URL in a full-screen dialog, with a toolbar whose back arrow dismisses it.
 * createArguments stores the URL under a key that initImageList reads back, so the two key strings
 * must stay equal. onCreate injects the router, onViewCreated sets up the toolbar and a
 * horizontal, page-snapping list holding that single URL, and onDestroy clears the ImageCache
 * instance.
 */
package ru.obterel.android.feature.chat

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import app.base.BaseDialogFragment
import base.viewBinding
import gallery.ImageAdapter
import databinding.FragmentViewImageBinding
import di.ImagePreviewComponent
import imaging.ImageCache
import javax.inject.Inject
import com.github.terrakok.cicerone.Router
import di.component
import ru.obterel.android.R

class ImagePreviewDialogFragment : BaseDialogFragment() {

    @Inject
    lateinit var router: Router

    private val binding: FragmentViewImageBinding by viewBinding(FragmentViewImageBinding::bind)

    private fun onNavigationClicked(view: View?) {
        dismiss()
    }

    companion object {

        /**
         * Set the result as this fragment's arguments before showing it, or requireArguments in
         * initImageList throws.
         */
        fun createArguments(url: String): Bundle {
            return Bundle().apply {
                putString("ru.goulash.losossir.IMAGE_ITEM_URL", url)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so router is already set when the base class's
        // onCreate runs.
        val component = component(ImagePreviewComponent::class.java)
        component.inject(this)
        super.onCreate(savedInstanceState)
        // setStyle takes effect only before the dialog is created, which is why it is called here
        // in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_FullScreenDialog)
    }

    override fun getLayoutRes(): Int? {
        return R.layout.fragment_view_image
    }

    // Removes the dialog title and makes the window background transparent
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment must be shown as a dialog, since the !! throws when there is none;
        // requestFeature must run before super.onCreateView adds content.
        dialog!!.window?.let {
            it.requestFeature(Window.FEATURE_NO_TITLE)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cache is cleared on every destroy of this dialog, including recreation after a
        // configuration change.
        ImageCache.getInstance().clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setTitle(R.string.image_preview_title)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white)
        binding.toolbar.setNavigationOnClickListener { onNavigationClicked(it) }
        binding.extraView.visibility = View.GONE
        initImageList()
    }

    private fun initImageList() {
        var imageUrls: MutableList<String> = ArrayList<String>()
        // A missing key gives null, and the !! below then throws.
        val imageUrl = requireArguments().getString("ru.goulash.losossir.IMAGE_ITEM_URL", null)
        imageUrls.add(imageUrl!!)

        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.imageList.layoutManager = layoutManager

        val adapter = ImageAdapter(imageUrls)
        binding.imageList.adapter = adapter

        // Each swipe settles on one whole item; with a single URL there is only one page.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(binding.imageList)
    }

    override val themeResId: Int = 0

    override fun getPeekHeight() = 100
}

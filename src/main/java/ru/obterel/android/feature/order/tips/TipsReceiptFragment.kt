/*
 * Shows the cash receipt for paid tips. The presenter receives the order id from the fragment
 * arguments and later calls showReceiptUrl, which opens the receipt page in a WebView. The same
 * URL is kept so the share button can send it as plain text through a chooser.
 */
package ru.obterel.android.feature.order.tips

import databinding.FragmentOrderTipsReceiptBinding
import di.OrderComponent
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import base.BaseFragment
import base.viewBinding
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import com.github.terrakok.cicerone.Router

/**
 * Фрагмент отображения кассового чека чаевых
 */
class TipsReceiptFragment : BaseFragment(),
        TipsReceiptView {
    override fun getLayoutId(): Int? = R.layout.fragment_order_tips_receipt

    private val binding: FragmentOrderTipsReceiptBinding
            by viewBinding(FragmentOrderTipsReceiptBinding::bind)

    /**
     * Stays null until showReceiptUrl runs, so pressing share before then sends an intent with no
     * text.
     */
    private var receiptUrl: String? = null

    @Inject
    lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: TipsReceiptPresenter

    @ProvidePresenter
    fun providePresenter(): TipsReceiptPresenter {
        presenter.setOrderId(
                requireArguments().getInt("ru.goulash.losossir.extra.ORDER_ID", Int.MIN_VALUE)
        )
        return presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The injected presenter must exist before super.onCreate asks providePresenter for it.
        getComponent(OrderComponent::class.java).injectTipsReceiptFragment(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.let {
            it.toolbar.backButton.setOnClickListener {
                router.exit()
            }

            it.toolbar.title.text = getString(R.string.order_tips_cash_receipt)

            it.shareButton.setOnClickListener {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // Lets the receiving app open in its own document task instead of on top of
                    // this one.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    putExtra(Intent.EXTRA_TEXT, receiptUrl)
                }
                startActivity(
                        Intent.createChooser(
                                sendIntent,
                                getString(R.string.order_tips_cash_receipt)
                        )
                )
            }
        }
    }

    override fun setProgressVisible(value: Boolean) {
        binding.progress.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun showLoading() {
        binding.loadingView.visibility = View.VISIBLE
    }

    override fun showReceiptUrl(url: String) {
        receiptUrl = url

        binding.receiptContainer.visibility = View.VISIBLE
        // The receipt page is loaded with JavaScript, DOM storage and script-opened windows
        // enabled.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.loadUrl(url)
    }

    companion object {
        fun newInstance(orderId: Int?): Fragment {
            return TipsReceiptFragment().apply {
                arguments = Bundle().apply {
                    // orderId must be non-null; a null value throws here when the fragment is
                    // created.
                    putInt("ru.goulash.losossir.extra.ORDER_ID", orderId!!)
                }
            }
        }
    }
}

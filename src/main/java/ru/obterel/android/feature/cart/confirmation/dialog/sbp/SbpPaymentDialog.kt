/*
 * Shows a searchable list of payment members and hands the chosen one to the presenter, which
 * drives the rest of the payment flow. Each change to the search text is lowercased and sent to
 * the presenter, which answers through showLoading and showMembers. A tap on a list item goes to
 * presenter.onMemberClick. The presenter then calls openPayment, which starts PaymentActivity from
 * this fragment. Its result comes back in onActivityResult. The url, QR url and bank package given
 * to newInstance travel in the arguments bundle, and providePresenter passes them to the
 * presenter.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.sbp

import extensions.hide
import extensions.show
import databinding.DialogSbpPaymentBinding
import com.github.terrakok.cicerone.Router
import di.ActivityComponent
import di.CheckoutComponent
import javax.inject.Inject
import javax.inject.Named
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseDialogFragment
import base.viewBinding
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import sbp.SbpPaymentAdapter
import sbp.SbpPaymentView
import ru.obterel.android.AppRouter
import ru.obterel.android.MainActivity
import ru.obterel.android.R
import ru.obterel.android.view.activity.PaymentActivity
import model.PaymentMember

class SbpPaymentDialog : BaseDialogFragment(), SbpPaymentView {

    @Inject
    @InjectPresenter
    lateinit var presenter: SbpPaymentPresenter

    @Inject
    @field:Named(ActivityComponent.GLOBAL)
    lateinit var router: Router

    private val binding: DialogSbpPaymentBinding by viewBinding(
        DialogSbpPaymentBinding::bind
    )

    /**
     * The adapter is lazy, so presenter::onMemberClick is bound to the injected presenter the
     * first time the adapter is used.
     */
    private val adapter: SbpPaymentAdapter by lazy {
        SbpPaymentAdapter(presenter::onMemberClick)
    }

    private fun setupSearch() =
        with(binding) {
            recycler.adapter = adapter
            recycler.layoutManager = LinearLayoutManager(requireContext())
            search.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable gives a null query, which is passed to search as it is.
                    presenter.search(s?.toString()?.lowercase())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

    @ProvidePresenter
    fun providePresenter(): SbpPaymentPresenter {
        // Arguments are set only when the dialog is built with newInstance. A missing key becomes
        // an empty string, and without arguments setPaymentData is never called.
        if (arguments != null) {
            val url = requireArguments().getString(KEY_URL) ?: ""
            val qrUrl = requireArguments().getString(KEY_QR_URL) ?: ""
            val bankPackageName = requireArguments().getString(KEY_CACHE_BANK_PACKAGE) ?: ""

            presenter.setPaymentData(
                url,
                qrUrl,
                bankPackageName
            )
        }

        return presenter
    }

    override fun getLayoutRes(): Int? {
        return R.layout.dialog_sbp_payment
    }

    override fun getAnalyticsScreenId(): Int {
        return 22
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            binding.recycler.hide()
            binding.shimmerBinding.searchDishShimmer.show()
            binding.shimmerBinding.searchDishShimmer.startShimmer()
        } else {
            binding.recycler.show()
            binding.shimmerBinding.searchDishShimmer.hide()
            binding.shimmerBinding.searchDishShimmer.stopShimmer()
        }
    }

    /**
     * An empty list swaps the recycler for the empty placeholder. The list still goes to the
     * adapter, so any earlier items are replaced.
     */
    override fun showMembers(members: List<PaymentMember>) {
        if (members.isEmpty()) {
            binding.empty.show()
            binding.recycler.hide()
        } else {
            binding.empty.hide()
            binding.recycler.show()
        }

        adapter.setItems(members)
    }

    /**
     * Results with any other request code are ignored. RESULT_OK tells the presenter first and
     * then opens the main screen with the SHOW_ORDER action. RESULT_PAYMENT_ERROR shows the
     * bank-app error, and every other code, cancel included, shows the cancel message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PaymentActivity.getRequestCode()) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    presenter.onPaymentCompleted()
                    router.navigateTo(
                        AppRouter.mainScreen(
                            MainActivity.DeepLinkAction.SHOW_ORDER,
                            null
                        )
                    )
                }
                PaymentActivity.RESULT_PAYMENT_ERROR -> showMessage(getString(R.string.payment_bank_app_error))
                else -> showMessage(getString(R.string.payment_cancel))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so presenter and router are already set when the
        // base-class setup runs.
        getComponent(CheckoutComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The search is set up here rather than in onCreate because the binding needs the created
        // view.
        setupSearch()
    }

    override fun openPayment(
        url: String,
        qrUrl: String,
        bankInvoiceId: String,
        intentUrl: String
    ) {
        // The activity is started with this fragment, so its result comes back to this fragment's
        // onActivityResult.
        PaymentActivity.start(
            this,
            url,
            intentUrl,
            bankInvoiceId
        )
    }

    companion object {
        private const val KEY_URL = "ru.goulash.losossirsbp_payment_url"
        private const val KEY_QR_URL = "ru.goulash.losossirsbp_payment_qr"
        private const val KEY_CACHE_BANK_PACKAGE = "ru.goulash.losossirsbp_payment_cache_bank_package"

        /**
         * The three values are stored under the companion keys, and providePresenter reads them
         * back under the same keys.
         */
        fun newInstance(url: String, qrUrl: String, bankPackageName: String) =
            SbpPaymentDialog().apply {
                arguments = bundleOf(
                    KEY_URL to url,
                    KEY_QR_URL to qrUrl,
                    KEY_CACHE_BANK_PACKAGE to bankPackageName
                )
            }
    }
}

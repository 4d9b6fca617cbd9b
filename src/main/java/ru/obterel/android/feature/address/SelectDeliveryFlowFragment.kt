/*
 * Chooses the first step of the delivery flow. On creation the fragment builds its Dagger
 * component, injects itself and clears the cached delivery-flow state. On a fresh start it opens
 * the delivery screen at once if a city is cached; otherwise it starts the presenter. The
 * presenter then calls back through DeliveryFlowView to toggle the loading and error views, open
 * delivery or open city selection.
 */
package ru.obterel.android.feature.address

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import app.base.BaseFragment
import base.viewBinding
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import deliveryflow.DeliveryFlowView
import di.HasComponent as ComponentProvider
import injection.AddressComponent
import injection.DaggerAddressComponent
import javax.inject.Inject
import modules.FragmentModule
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.databinding.FragmentSelectDeliveryFlowBinding

class SelectDeliveryFlowFragment : BaseFragment(), ComponentProvider<AddressComponent>,
    DeliveryFlowView {

    private val binding by viewBinding(FragmentSelectDeliveryFlowBinding::bind)

    /**
     * Stays null until onCreate builds it, so getComponent must not be called earlier.
     */
    private var component: AddressComponent? = null

    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: NavigatorHolder

    @Inject
    lateinit var appCache: AppCache

    @Inject
    @InjectPresenter
    lateinit var presenter: SelectDeliveryFlowPresenter

    override val layoutId: Int
        get() = R.layout.fragment_select_delivery_flow

    override val containerId: Int
        get() = R.id.content_container

    override val hasToolbar: Boolean
        get() = false

    private fun initComponent() {
        component = DaggerAddressComponent.builder()
            .appComponent(appComponent)
            .dependencies(activityComponent)
            .fragmentModule(FragmentModule(this))
            .build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.progress.toolbarBack.setOnClickListener(::onBackButtonClick)
    }

    private fun onBackButtonClick(view: View) {
        goBack()
    }

    fun goBack() {
        // Exits through globalRouter rather than the injected router.
        globalRouter.exit()
    }

    @ProvidePresenter
    fun providePresenter() = presenter

    override fun openDelivery() {
        // requireArguments throws when the fragment was not created through newInstance. A missing
        // key reads as false.
        val canBack = requireArguments().getBoolean("ru.goulash.losossir.extra.NAVIGATION.CAN_BACK")
        router.navigateTo(AppRouter.deliveryScreen(canBackNavigation = canBack, checkStopList = false))
    }

    override fun selectCity() {
        router.navigateTo(AppRouter.selectCityScreen(null))
    }

    override fun setLoadingVisible(value: Boolean) {
        binding.progress.root.isVisible = value
    }

    override fun setErrorVisible(value: Boolean) {
        binding.error.root.isVisible = value
    }

    /**
     * The !! throws if this is called before initComponent has run in onCreate.
     */
    override fun getComponent(): AddressComponent = component!!

    override fun onCreate(savedInstanceState: Bundle?) {
        initComponent()
        // Injection runs before super.onCreate so presenter, router and holder are set before base
        // setup reads them. Reading an unset lateinit would throw.
        component!!.inject(this)

        super.onCreate(savedInstanceState)

        // This runs on every onCreate, including recreation with saved state.
        appCache.resetDeliveryFlowState()

        // The redirect happens only on first creation, so a recreated fragment does not navigate a
        // second time.
        if (savedInstanceState == null) {
            if (appCache.isCitySelected()) {
                openDelivery()
            } else {
                presenter.start()
            }
        }
    }

    companion object {
        fun newInstance(canBack: Boolean): SelectDeliveryFlowFragment =
            SelectDeliveryFlowFragment().apply {
                arguments = Bundle().apply {
                    // Must use the same key that openDelivery reads.
                    putBoolean("ru.goulash.losossir.extra.NAVIGATION.CAN_BACK", canBack)
                }
            }
    }
}

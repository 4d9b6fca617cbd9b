/*
 * Hosts the order screens as a nested navigation flow. onCreate builds the Dagger component and
 * injects router and holder before calling super. On a fresh start it opens the order screen with
 * the order number passed to newInstance.
 */
package app.order

import android.os.Bundle
import app.base.FlowFragment
import di.OrderComponent
import di.DaggerOrderComponent
import di.HasComponent as ComponentProvider
import javax.inject.Inject
import modules.FragmentModule
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import ru.obterel.android.AppRouter

/**
 * Handles order flow
 */
class OrderFragment :
    FlowFragment(),
    ComponentProvider<OrderComponent> {

    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: NavigatorHolder
    /**
     * Stays null until injectDependencies runs.
     */
    private var component: OrderComponent? = null

    private fun injectDependencies() {
        this.component = DaggerOrderComponent
            .builder()
            .appComponent(appComponent)
            .module(FragmentModule(this))
            .build()
            .also { it.inject(this) }
    }

    /**
     * Throws if it is called before onCreate.
     */
    override fun getComponent(): OrderComponent = component!!

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        super.onCreate(savedInstanceState)
        // Skipped on recreation, so the current child screen is not replaced again.
        if (savedInstanceState == null) {
            // A missing argument gives an empty order number.
            val orderNumber = requireArguments().getString(ARG_ORDER_NUMBER, "")
            this.router.replaceScreen(AppRouter.orderScreen(true, orderNumber))
        }
    }

    companion object {
        private const val ARG_ORDER_NUMBER = "ru.goulash.losossir.order_number"

        fun newInstance(orderNumber: String): OrderFragment {
            return OrderFragment().apply {
                // The capacity of 1 matches the single value stored in the Bundle.
                arguments = Bundle(1).apply {
                    putString(ARG_ORDER_NUMBER, orderNumber)
                }
            }
        }
    }
}

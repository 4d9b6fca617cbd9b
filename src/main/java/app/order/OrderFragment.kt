package app.order

import android.os.Bundle
import app.base.BaseFragment
import components.AppComponent2
import components.BonusComponentBuilder
import di.ComponentProvider
import javax.inject.Inject
import modules.FragmentModule
import navigation.PresenterHolder
import navigation.Router
import ru.obterel.android.AppRouter

/**
 * Handles order flow
 */
class OrderFragment :
    BaseFragment(),
    ComponentProvider<AppComponent2> {

    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: PresenterHolder
    private var component: AppComponent2? = null

    private fun injectDependencies() {
        this.component = BonusComponentBuilder
            .create()
            .utility(getUtility())
            .layoutRes(layoutRes)
            .module(FragmentModule(this))
            .build()
            .also { it.inject(this) }
    }

    override fun getComponent(): AppComponent2 = component!!

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val orderNumber = requireArguments().getString(ARG_ORDER_NUMBER, "")
            this.router.navigateTo(AppRouter.orderScreen(true, orderNumber))
        }
    }

    companion object {
        private const val ARG_ORDER_NUMBER = "ru.goulash.losossir.order_number"

        fun newInstance(orderNumber: String): OrderFragment {
            return OrderFragment().apply {
                arguments = Bundle(1).apply {
                    putString(ARG_ORDER_NUMBER, orderNumber)
                }
            }
        }
    }
}

package ru.obterel.android.feature.launch

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import ru.obterel.android.AppRouter
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.ObterelApplication
import ru.obterel.android.view.base.BaseActivity

/**
 * The launch route: with no city chosen, the delivery flow; else the main screen, with the deep link of its arguments
 * (MainActivity's intent extras).
 */
class LaunchFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // after the transaction that shows this fragment
            val appCache = (requireActivity().application as ObterelApplication).component.appCache()
            val screen = if (appCache.isCitySelected()) mainScreen() else AppRouter.deliveryFlow(false)
            Handler(Looper.getMainLooper()).post { (activity as? BaseActivity)?.router?.replaceScreen(screen) }
        }
    }

    private fun mainScreen() = with(requireArguments()) {
        fun id(key: String) = if (containsKey(key)) getInt(key) else null
        AppRouter.mainScreen(
            DeepLinkAction.fromPushAction(getString("$EXTRA.ACTION")),
            id("$EXTRA.ORDER_ID"),
            id("$EXTRA.CATEGORY_ID"),
            id("$EXTRA.PRODUCT_ID"),
            getBundle("$EXTRA.FEEDBACK_PUSH")
        )
    }

    companion object {
        private const val EXTRA = "ru.goulash.losossir.extra.NAVIGATION"

        fun newInstance(deepLink: Bundle) = LaunchFragment().apply { arguments = Bundle(deepLink) }
    }
}

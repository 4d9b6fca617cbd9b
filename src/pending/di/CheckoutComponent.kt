package di

import ru.obterel.android.feature.address.screen.map.SelectAddressOnMapFragment
import ru.obterel.android.feature.address.screen.search.SelectDeliverySearchDialog

interface CheckoutComponent {
    fun inject(fragment: SelectAddressOnMapFragment)
    fun inject(dialog: SelectDeliverySearchDialog)
}

package di

import ru.obterel.android.feature.address.screen.map.SelectAddressOnMapFragment
import ru.obterel.android.feature.address.screen.search.SelectDeliverySearchDialog
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.BonusesAndPromocodesFragment

interface CheckoutComponent {
    fun inject(fragment: SelectAddressOnMapFragment)
    fun inject(dialog: SelectDeliverySearchDialog)
    fun inject(fragment: BonusesAndPromocodesFragment)
}

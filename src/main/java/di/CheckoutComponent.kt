/*
 * Members-injection methods for the address, cart, payment and bonus screens, collected in an
 * interface that AppComponent extends. Dagger generates each injection with AppComponent's
 * bindings, so these screens get the fragment scope, application bindings and the activity's
 * GLOBAL router.
 */
package di

import ru.obterel.android.feature.address.screen.map.SelectAddressOnMapFragment
import ru.obterel.android.feature.address.screen.search.SelectDeliverySearchDialog
import ru.obterel.android.feature.cart.confirmation.CartConfirmationFragment
import ru.obterel.android.feature.cart.confirmation.dialog.address.AddressesConfirmationDialog
import ru.obterel.android.feature.cart.confirmation.dialog.card.ChooseCardFragment
import ru.obterel.android.feature.cart.confirmation.dialog.payment.CartChangeRedesignDialog
import ru.obterel.android.feature.cart.confirmation.dialog.payment.CartPaymentFragment
import ru.obterel.android.feature.cart.confirmation.dialog.sbp.SbpPaymentDialog
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.BonusesAndPromocodesFragment
import ru.obterel.android.view.dialog.StopListDialog

interface CheckoutComponent {
    fun inject(fragment: SelectAddressOnMapFragment)
    fun inject(dialog: SelectDeliverySearchDialog)
    fun inject(fragment: BonusesAndPromocodesFragment)
    fun inject(fragment: CartConfirmationFragment)
    fun inject(fragment: CartPaymentFragment)
    fun inject(dialog: CartChangeRedesignDialog)
    fun inject(dialog: SbpPaymentDialog)
    fun inject(dialog: AddressesConfirmationDialog)
    /**
     * Also declared in CatalogComponent, and the identical signature leaves AppComponent with a
     * single such method.
     */
    fun inject(dialog: StopListDialog)
    fun inject(dialog: ChooseCardFragment)
}

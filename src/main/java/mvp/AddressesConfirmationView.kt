/*
 * Moxy view for address confirmation. The shown address and locale are replayed on reattach, while
 * clearing fields, closing and validation errors run once.
 */
package mvp

import locale.AppLocale
import model.Address
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import ru.obterel.android.feature.burger.address.dialog.edit.AddressValidationError

interface AddressesConfirmationView : MvpView {
    @OneExecution
    fun clearFields()

    @AddToEndSingle
    fun showAddress(address: Address)

    @OneExecution
    fun closeDialog()

    @AddToEndSingle
    fun applyLocale(locale: AppLocale)

    @OneExecution
    fun showError(error: AddressValidationError)
}

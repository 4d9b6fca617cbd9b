/*
 * View contract for address search results, replaying only the latest list.
 */
package presentation

import addresses.Address
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface DeliverySearchView : MvpView {
    @AddToEndSingle
    fun showAddresses(addresses: List<Address>)
}

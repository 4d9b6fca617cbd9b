/*
 * Commands a Moxy presenter sends to the address selection screen. AddToEndSingle methods keep
 * only their latest call in the view state and replay it to a reattached view, so delivery types,
 * addresses, city name and loading flags survive recreation. OneExecution methods such as
 * messages, navigation, camera moves and closing run once and are not replayed.
 */
package addressview

import addresses.Address
import delivery.DeliveryOption
import delivery.PriceTime
import location.LocationPoint
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import stoplist.StopListNewDialog

interface SelectAddressView : MvpView {
    @OneExecution
    fun showMessageRes(message: Int)

    @OneExecution
    fun showCitySelection(cityId: Int?)

    @AddToEndSingle
    fun showDeliveryTypes(deliveryTypes: List<DeliveryOption.DeliveryType>)

    @AddToEndSingle
    fun showAddresses(deliveryType: DeliveryOption.DeliveryType, addresses: List<Address>)

    @AddToEndSingle
    fun selectDeliveryType(current: DeliveryOption.DeliveryType)

    @AddToEndSingle
    fun showCityName(name: String)

    @OneExecution
    fun closeScreen(showBanners: Boolean)

    @AddToEndSingle
    fun showButtonLoading(value: Boolean)

    @AddToEndSingle
    fun showAddress(addressModel: Address)

    @AddToEndSingle
    fun setSearchVisible(value: Boolean)

    @OneExecution
    fun showDeliveryTerms(priceTime: PriceTime)

    @AddToEndSingle
    fun showAddressLoading(isLoading: Boolean)

    @OneExecution
    fun showMessage(message: String)

    @OneExecution
    fun showStopList(stopList: List<StopListNewDialog.Stop>)

    /**
     * The delivery type arrives as its enum ordinal rather than as the enum value.
     */
    @OneExecution
    fun showAddressSearch(deliveryTypeOrdinal: Int, currentCityId: Int, currentLocation: LocationPoint?)

    @OneExecution
    fun moveCamera(addressLocation: LocationPoint)
}

package cityselection

import model.City
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface CitySelectionView : MvpView {
    @AddToEndSingle
    fun showCities(cities: List<City>)

    @AddToEndSingle
    fun setSelectedCity(cityId: Int)

    @AddToEndSingle
    fun setContentVisible(isVisible: Boolean)

    @AddToEndSingle
    fun setLoadingVisible(value: Boolean)

    @AddToEndSingle
    fun setErrorVisible(value: Boolean)

    @OneExecution
    fun openDelivery(canBack: Boolean)

    @OneExecution
    fun checkLocationPermission()

    @OneExecution
    fun returnCityResult(cityId: Int)
}

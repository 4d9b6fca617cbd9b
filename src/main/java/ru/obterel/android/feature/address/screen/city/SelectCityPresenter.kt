/*
 * Drives the city picker. On first attach it shows cached cities or fetches them, keeps them for
 * local filtering and marks the current city. Picking a city stores it globally, then either
 * continues into delivery or returns the id to the caller.
 */
package ru.obterel.android.feature.address.screen.city

import cityselection.CitySelectionView
import com.github.terrakok.cicerone.Router
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import model.City
import moxy.MvpPresenter
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io

class SelectCityPresenter @Inject constructor(
    private val api: ShopApi,
    private val appCache: AppCache,
    private val router: Router
) : MvpPresenter<CitySelectionView>() {

    /**
     * -1 means no current city was given; selectCity uses this to choose between continuing and
     * returning a result.
     */
    private var currentCityId = -1
    private var cities = emptyList<City>()
    private var loading: Disposable? = null

    fun setCurrentCityId(cityId: Int) {
        currentCityId = cityId
    }

    override fun onFirstViewAttach() {
        viewState.setContentVisible(false)
        viewState.setLoadingVisible(true)
        loading = (appCache.cities?.let { Single.just(it) } ?: api.cities())
            .io()
            .doFinally { viewState.setLoadingVisible(false) }
            .subscribe({
                appCache.cities = it
                cities = it
                viewState.setContentVisible(true)
                viewState.showCities(it)
                viewState.setSelectedCity(currentCityId)
            }, { viewState.setErrorVisible(true) })
    }

    fun search(text: String) {
        // Filters the cached list, not the server, case-insensitively and with trimmed text; e.g.
        // " mos" matches "Moscow".
        viewState.showCities(cities.filter { it.name.contains(text.trim(), ignoreCase = true) })
    }

    fun selectCity(cityId: Int) {
        appCache.cityId = cityId
        if (currentCityId == -1) viewState.openDelivery(true) else viewState.returnCityResult(cityId)
    }

    fun close() {
        router.exit()
    }

    override fun onDestroy() {
        loading?.dispose()
    }
}

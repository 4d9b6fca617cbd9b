package ru.obterel.android.data.cache

import javax.inject.Inject
import javax.inject.Singleton

/** What the app learned from the server and keeps while it runs. */
@Singleton
class AppCache @Inject constructor() {

    var isBonusSystemEnabled: Boolean = true

    var loyaltyInfo: LoyaltyInfo? = null

    class LoyaltyInfo(val account: Account?)

    class Account(val personId: String?)
}

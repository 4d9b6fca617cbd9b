package ru.obterel.android.feature.login

import login.LoginType

/** The login types grid's clicks: the chosen way to get the code goes to the login screen's presenter. */
class AdapterListener(private val fragment: LoginFromCartFragment) {

    fun onTypeClick(type: LoginType) = fragment.presenter.onTypeSelected(type)
}

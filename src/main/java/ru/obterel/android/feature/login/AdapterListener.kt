/*
 * Forwards login type clicks from the list adapter to the fragment's presenter.
 */
package ru.obterel.android.feature.login

import login.LoginType

class AdapterListener(private val fragment: LoginFromCartFragment) {

    fun onTypeClick(type: LoginType) = fragment.presenter.onTypeSelected(type)
}

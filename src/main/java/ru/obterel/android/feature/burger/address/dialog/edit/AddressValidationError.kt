/*
 * Sealed set of address form errors: an invalid flat or a bad name.
 */
package ru.obterel.android.feature.burger.address.dialog.edit

sealed class AddressValidationError {
    object InvalidFlat : AddressValidationError()

    object NameError : AddressValidationError()
}

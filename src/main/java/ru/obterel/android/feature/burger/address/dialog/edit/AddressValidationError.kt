package ru.obterel.android.feature.burger.address.dialog.edit

sealed class AddressValidationError {
    /** A flat is needed unless the address is a private house. */
    object InvalidFlat : AddressValidationError()

    /** A saved address needs a name. */
    object NameError : AddressValidationError()
}

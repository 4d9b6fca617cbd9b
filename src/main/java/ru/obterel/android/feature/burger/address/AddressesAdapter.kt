package ru.obterel.android.feature.burger.address

import adapters.TextRowsAdapter
import model.Address

/** The saved addresses as rows (name, address, flat); a tap opens one to edit. */
class AddressesAdapter(onClick: (Address) -> Unit) : TextRowsAdapter<Address>(emptyList(), { address ->
    listOfNotNull(address.name, address.title, address.flat?.takeUnless { address.isPrivateHouse }?.let { "кв. $it" }).joinToString("\n")
}, onClick)

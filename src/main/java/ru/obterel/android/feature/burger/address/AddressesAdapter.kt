/*
 * Text-row adapter that shows each address as its name, title and flat on separate lines, with the
 * flat left out for private houses.
 */
package ru.obterel.android.feature.burger.address

import adapters.TextRowsAdapter
import model.Address

class AddressesAdapter(onClick: (Address) -> Unit) : TextRowsAdapter<Address>(emptyList(), { address ->
    listOfNotNull(address.name, address.title, address.flat?.takeUnless { address.isPrivateHouse }?.let { "кв. $it" }).joinToString("\n")
}, onClick)

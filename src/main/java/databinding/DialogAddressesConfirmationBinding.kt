package databinding

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashInput

class DialogAddressesConfirmationBinding private constructor(val root: View) {
    val title: TextView = root.requireViewById(R.id.title)
    val subtitle: TextView = root.requireViewById(R.id.subtitle)
    val addressForm = EditAddressFormBinding.bind(root.requireViewById(R.id.addressForm))
    val editButton: View = root.requireViewById(R.id.editButton)

    companion object {
        fun bind(view: View) = DialogAddressesConfirmationBinding(view)
    }
}

class EditAddressFormBinding private constructor(val root: View) {
    val deliveryToPrivateHouse: CompoundButton = root.requireViewById(R.id.deliveryToPrivateHouse)
    val textView: TextView = root.requireViewById(R.id.textView)
    val editAddressFlatTil: GoulashInput = root.requireViewById(R.id.editAddressFlatTil)
    val editAddressEntranceTil: GoulashInput = root.requireViewById(R.id.editAddressEntranceTil)
    val editAddressFloorTil: GoulashInput = root.requireViewById(R.id.editAddressFloorTil)
    val editAddressIntercomTil: GoulashInput = root.requireViewById(R.id.editAddressIntercomTil)
    val editAddressCommentTil: GoulashInput = root.requireViewById(R.id.editAddressCommentTil)
    /** The address and its name: only in the saved address's form (dialog_edit_addresses). */
    val editAddressTil: GoulashInput by lazy { root.requireViewById(R.id.editAddressTil) }
    val editAddressNameTil: GoulashInput by lazy { root.requireViewById(R.id.editAddressNameTil) }

    companion object {
        fun bind(view: View) = EditAddressFormBinding(view)
    }
}

class DialogEditAddressesBinding private constructor(val root: View) {
    val editAddressForm = EditAddressFormBinding.bind(root.requireViewById(R.id.editAddressForm))
    val saveButton: View = root.requireViewById(R.id.saveButton)
    val deleteButton: View = root.requireViewById(R.id.deleteButton)

    companion object {
        fun bind(view: View) = DialogEditAddressesBinding(view)
    }
}

/*
 * Bottom sheet that asks the user to confirm an address and reports the answer through the
 * Fragment Result API. newInstance stores the address, number and delivery flag as arguments, and
 * onViewCreated picks the title from the flag and shows the text. Each button posts a Boolean
 * under RESULT_KEY for REQUEST_KEY, then closes the sheet.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import ru.obterel.android.R

class CheckAddressModal : DismissActionSheet() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.modal_check_address, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.requireViewById<TextView>(R.id.checkAddressTitle).setText(
            if (args.getBoolean(IS_SELF_DELIVERY)) R.string.home_check_address_title_self
            else R.string.home_check_address_title_delivery
        )
        // Missing and blank parts are dropped before joining with a space, so address "A" with
        // number " " shows just "A".
        view.requireViewById<TextView>(R.id.checkAddressText).text =
            listOfNotNull(args.getString(ADDRESS), args.getString(NUMBER)).filter { it.isNotBlank() }.joinToString(" ")
        view.requireViewById<View>(R.id.btnConfirm).setOnClickListener { answer(true) }
        view.requireViewById<View>(R.id.btnChange).setOnClickListener { answer(false) }
    }

    private fun answer(isConfirmed: Boolean) {
        // The result goes to the parent fragment manager, so the caller must listen there with
        // REQUEST_KEY. Closing by swipe or back sends no result.
        setFragmentResult(REQUEST_KEY, bundleOf(RESULT_KEY to isConfirmed))
        dismiss()
    }

    companion object {
        const val REQUEST_KEY = "ru.goulash.losossir.CheckAddressModal.REQUEST_KEY"
        const val RESULT_KEY = "ru.goulash.losossir.CheckAddressModal.RESULT_KEY"
        private const val ADDRESS = "ru.goulash.losossir.CheckAddressModal.ADDRESS"
        private const val NUMBER = "ru.goulash.losossir.CheckAddressModal.NUMBER"
        private const val IS_SELF_DELIVERY = "ru.goulash.losossir.CheckAddressModal.IS_SELF_DELIVERY"

        fun newInstance(address: String, number: String, isSelfDelivery: Boolean) = CheckAddressModal().apply {
            arguments = bundleOf(ADDRESS to address, NUMBER to number, IS_SELF_DELIVERY to isSelfDelivery)
        }
    }
}

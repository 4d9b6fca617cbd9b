/*
 * Tests the saved-address list and its edit sheet. openHome puts one address with flat 5 into the
 * user's server data, starts the app, opens the list and taps the row, which opens the edit sheet.
 * Removal goes through a confirmation dialog nested in that sheet's child fragment manager. Checks
 * read the server's address array live through saved.
 */
package ru.obterel.android.feature.burger.address

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import org.junit.Test
import ru.obterel.android.R
import testing.AppTest
import testing.startApp
import testing.waitFor

class SavedAddressesTest : AppTest() {

    /**
     * JUnit builds a new instance for each test, so each test creates its own user here.
     */
    private val token = server.addUser("79991234567", "Иван")

    private val saved get() = server.user(token).getAsJsonArray("addresses")
    private val list get() = top as SavedAddressesRedesignFragment
    private val rows get() = list.requireView().requireViewById<RecyclerView>(R.id.addresses)
    /**
     * Returns null when no fragment has the tag, which lets tests check that a sheet is gone.
     */
    private fun sheet(tag: String, parent: androidx.fragment.app.Fragment = list) = parent.childFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun openHome(): DialogFragment {
        saved.add(JsonParser().parse("""{"id":1,"shortAddress":"Тверская, 1","latitude":55.76,"longitude":37.61,"name":"Дом","flat":"5"}"""))
        activity = startApp(token)
        waitFor("the menu") { activity.findViewById<View>(R.id.rowAddresses)?.visibility == View.VISIBLE }
        activity.requireViewById<View>(R.id.rowAddresses).performClick()
        // The row text joins the name, the short address and the flat on separate lines.
        waitFor("the list") { (rows.findViewHolderForAdapterPosition(0)?.itemView as? TextView)?.text == "Дом\nТверская, 1\nкв. 5" }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the sheet") { sheet("EDIT_ADDRESSES_DIALOG")?.view != null }
        return sheet("EDIT_ADDRESSES_DIALOG")!!
    }

    private fun DialogFragment.field(id: Int) = requireView().requireViewById<EditText>(id)

    private fun answerRemoval(sheet: DialogFragment, answer: Int) {
        sheet.requireView().requireViewById<View>(R.id.deleteButton).performClick()
        // The question dialog lives under the edit sheet, not the list, so the sheet is passed as
        // the parent.
        waitFor("the question") { sheet("RemoveAddressDialog", sheet)?.view != null }
        sheet("RemoveAddressDialog", sheet)!!.requireView().requireViewById<View>(answer).performClick()
    }

    @Test
    fun editingTheFlatSavesItAndTheListKeepsTheAddress() {
        val sheet = openHome()
        assertEquals("Тверская, 1", sheet.field(R.id.editAddressTil).text.toString())
        sheet.field(R.id.editAddressFlatTil).setText("12")
        sheet.requireView().requireViewById<View>(R.id.saveButton).performClick()
        // Saving must update both the listed row and the server, and dismiss the sheet.
        waitFor("the saved flat listed") { (rows.findViewHolderForAdapterPosition(0)?.itemView as? TextView)?.text == "Дом\nТверская, 1\nкв. 12" }
        assertEquals("12", saved[0].asJsonObject["flat"].asString)
        assertEquals(null, sheet("EDIT_ADDRESSES_DIALOG"))
    }

    @Test
    fun aFlatHouseAddressNeedsItsFlat() {
        val sheet = openHome()
        sheet.field(R.id.editAddressFlatTil).setText("")
        sheet.requireView().requireViewById<View>(R.id.saveButton).performClick()
        // The flat field being activated is how the error is observed. The server keeps the old
        // flat 5 because nothing was sent.
        waitFor("the flat's error") { sheet.field(R.id.editAddressFlatTil).isActivated }
        assertEquals("5", saved[0].asJsonObject["flat"].asString)
    }

    @Test
    fun aFailedSaveOrDeletionIsSaid() {
        val sheet = openHome()
        // With the server offline, both the save and the deletion must end in the default error
        // toast.
        server.offline = true
        sheet.requireView().requireViewById<View>(R.id.saveButton).performClick()
        waitFor("the failed save") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_default) }
        // A network failure must not be shown as the flat field's error.
        assertFalse(sheet.field(R.id.editAddressFlatTil).isActivated)
        // Clears the earlier toast so the next wait cannot be met by the failed save's message.
        ShadowToast.reset()
        answerRemoval(sheet, R.id.btnConfirm)
        waitFor("the failed deletion") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_default) }
    }

    @Test
    fun deletingTakesAConfirmation() {
        val sheet = openHome()
        // Cancel is answered first and must leave the address in place. Then confirm removes it.
        for (confirm in listOf(R.id.btnCancel, R.id.btnConfirm)) {
            answerRemoval(sheet, confirm)
            if (confirm == R.id.btnCancel) waitFor("kept") { sheet("RemoveAddressDialog", sheet) == null && saved.size() == 1 }
        }
        waitFor("removed") { saved.size() == 0 && rows.adapter!!.itemCount == 0 }
        // Once the list is empty, the empty-state view must be visible.
        assertTrue(list.requireView().requireViewById<View>(R.id.emptyState).visibility == View.VISIBLE)
    }
}

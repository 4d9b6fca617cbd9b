package app.base

import addressdialog.RemoveAddressDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.dialog.SelectAddressDialog
import app.dialog.SelectGenderDialog
import clearcart.ClearCartDialog
import errors.ServerException
import exceptions.ValidationException
import exceptions.ValidationException.Violation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import profile.dialog.ConfirmationRemoveProfileDialog
import remote.RemoteErrors
import ru.obterel.android.MainActivity
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R

@RunWith(RobolectricTestRunner::class)
class BaseBottomSheetTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val fragments = activity.supportFragmentManager

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : DialogFragment> show(sheet: T): T = sheet.also {
        it.show(fragments, null)
        idle()
    }

    private fun result(sheet: DialogFragment, requestKey: String, button: Int): Bundle? {
        var result: Bundle? = null
        fragments.setFragmentResultListener(requestKey, activity) { _, bundle -> result = bundle }
        show(sheet).requireView().requireViewById<View>(button).performClick()
        idle()
        assertFalse(sheet.isAdded)
        return result
    }

    @Test
    fun sheetButtonsSetTheirResults() {
        val address = "ru.goulash.losossir.SelectAddressDialog.request_key"
        assertEquals(true, result(SelectAddressDialog.newInstance(), address, R.id.bApplyAddress)!!.getBoolean("result_key"))
        assertEquals(false, result(SelectAddressDialog.newInstance(), address, R.id.bCancelAddress)!!.getBoolean("result_key", true))
        val gender = "ru.goulash.losossir.SelectGenderDialog.request_key"
        val genderKey = "ru.goulash.losossir.SelectGenderDialog.result_key"
        assertEquals(1, result(SelectGenderDialog.newInstance(), gender, R.id.maleTextView)!!.getInt(genderKey))
        assertEquals(2, result(SelectGenderDialog.newInstance(), gender, R.id.femaleTextView)!!.getInt(genderKey))
        val remove = "ru.goulash.losossir.remove_address.request_key"
        val removeKey = "ru.goulash.losossir.remove_address.result_key"
        assertEquals(true, result(RemoveAddressDialog.newInstance(), remove, R.id.btnConfirm)!!.getBoolean(removeKey))
        assertEquals(false, result(RemoveAddressDialog.newInstance(), remove, R.id.btnCancel)!!.getBoolean(removeKey, true))
        assertEquals(true, result(ClearCartDialog.newInstance(), "ru.goulash.losossir.request_key", R.id.btnYes)!!.getBoolean("result_key"))
        assertEquals(false, result(ClearCartDialog.newInstance(), "ru.goulash.losossir.request_key", R.id.btnNo)!!.getBoolean("result_key", true))
        val profile = ConfirmationRemoveProfileDialog.REQUEST_KEY
        val confirm = ConfirmationRemoveProfileDialog.CONFIRM
        assertEquals(true, result(ConfirmationRemoveProfileDialog(), profile, R.id.confirm)!!.getBoolean(confirm))
        assertEquals(false, result(ConfirmationRemoveProfileDialog(), profile, R.id.cancel)!!.getBoolean(confirm, true))
    }

    @Test
    fun closeIconDismissesWithoutResult() {
        val sheet = RemoveAddressDialog.newInstance()
        var result: Bundle? = null
        fragments.setFragmentResultListener("ru.goulash.losossir.remove_address.request_key", activity) { _, b -> result = b }
        show(sheet).requireView().requireViewById<View>(R.id.header).let { (it as android.view.ViewGroup).getChildAt(0).performClick() }
        idle()
        assertFalse(sheet.isAdded)
        assertNull(result)
    }

    @Test
    fun handleErrorShowsWhatTheServerSaid() {
        val sheet = show(ClearCartDialog.newInstance())
        sheet.handleError(ServerException("Ресторан закрыт"))
        assertEquals("Ресторан закрыт", ShadowToast.getTextOfLatestToast())
        sheet.handleError(RemoteErrors.DetailedException("нет курьеров"))
        assertEquals("Ошибка: нет курьеров", ShadowToast.getTextOfLatestToast())
        sheet.handleError(IllegalStateException())
        assertEquals("Что-то пошло не так. Попробуйте ещё раз", ShadowToast.getTextOfLatestToast())
        sheet.handleError(ValidationException("bad", violations = listOf(Violation("email", "неверный e-mail"))))
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Проверьте данные: неверный e-mail", dialog.requireViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun invalidDepartmentDeliveryAsksForAnAddressThenOpensTheMainScreen() {
        val sheet = show(ClearCartDialog.newInstance())
        sheet.handleError(ValidationException("", ValidationException.Reason.INVALID_DEPARTMENT_DELIVERY.code))
        idle()
        val select = sheet.childFragmentManager.findFragmentByTag("SelectAddressDialog") as SelectAddressDialog
        select.requireView().requireViewById<View>(R.id.bApplyAddress).performClick()
        idle()
        assertEquals(1, fragments.backStackEntryCount)
        assertTrue(fragments.findFragmentById(android.R.id.content) is MainTabsFragment)
    }
}

/*
 * Shared behavior for bottom-sheet dialog fragments: injection from the hosting BaseActivity, a
 * sheet that opens expanded and can be hidden, a layout chosen by subclasses, and error display.
 * handleError sorts exceptions by type into toasts, an alert dialog, or an address-selection child
 * dialog; a positive result from that dialog navigates to the main screen. Subclasses return a
 * layout from getLayoutRes, or null to use the superclass view. They can register one dismiss
 * listener, which runs after the dialog closes.
 */
package app.base

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.dialog.SelectAddressDialog
import ru.obterel.android.R
import com.github.terrakok.cicerone.Router
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import di.HasComponent
import di.parentComponent
import errors.ServerException
import exceptions.ValidationException
import javax.inject.Inject
import moxy.MvpBottomSheetDialogFragment
import notification.Messenger
import remote.RemoteErrors
import ru.obterel.android.AppRouter
import ru.obterel.android.view.base.BaseActivity
import util.Analytics
import util.Utility

abstract class BaseBottomSheet : MvpBottomSheetDialogFragment(), BaseView {

    /**
     * Holds at most one listener; each call to setDismissListener replaces the previous one.
     */
    private var listener: OnDismissListener? = null

    @Inject
    lateinit var utility: Utility

    @Inject
    lateinit var mainRouter: Router

    // The component is taken from the parent fragment, whichever kind of base it is.
    fun getComponent(): Any? = when (parentFragment) {
        is HasComponent<*> -> (parentFragment as HasComponent<*>).getComponent()
        is BaseFragment -> (parentFragment as BaseFragment).getComponent()
        is BaseBottomSheet -> (parentFragment as BaseBottomSheet).getComponent()
        else -> parentComponent(Any::class.java)
    }

    override fun showMessage(message: Int) {
        Messenger.showMessage(this, message, Toast.LENGTH_SHORT)
    }

    override fun showFormattedMessage(resId: Int, vararg formatArgs: Any) {
        Messenger.showText(this, getString(resId, *formatArgs), Toast.LENGTH_SHORT)
    }

    override fun showError(error: String?) {
        if (error == null) {
            showDefaultError()
            return
        }
        Messenger.showText(this, error, Toast.LENGTH_SHORT)
    }

    /**
     * Checks run in this order: server errors, then detailed remote errors, then validation
     * errors, and anything else gets the default message. A ServerException with a null message
     * also ends in the default error through showError.
     */
    override fun handleError(e: Throwable) {
        if (e is ServerException) {
            showError(e.message)
            return
        }
        if (e is RemoteErrors.DetailedException) {
            showError(getString(R.string.error_format, e.detail))
            return
        }
        if (e is ValidationException) {
            when {
                // Only the first violation is shown. The top-level list wins over the one nested
                // in result, and the department-delivery code is checked only when both lists are
                // empty.
                !e.violations.isNullOrEmpty() -> showErrorDialog(getString(R.string.error_violation, e.violations!![0].message))
                !e.result?.violations.isNullOrEmpty() -> showErrorDialog(
                    getString(
                        R.string.error_violation,
                        e.result!!.violations!![0].message
                    )
                )
                e.code == ValidationException.Reason.INVALID_DEPARTMENT_DELIVERY.code -> showSelectAddressDialog()
                else -> showError(e.message)
            }
            return
        }
        showDefaultError()
    }

    override fun showDefaultError() {
        showMessage(R.string.error_default)
    }

    /**
     * Class.cast returns null when there is no component, which leads to the exception below, but
     * throws ClassCastException when a component of another type is found.
     */
    protected fun <C> requireComponent(type: Class<C>): C {
        return type.cast(getComponent()) ?: throw Exception("HasComponent not impl")
    }

    protected fun <C> hasComponent(type: Class<C>): Boolean {
        return type.isInstance(getComponent())
    }

    /**
     * Injection runs before super.onCreate and before tracking, because trackScreen reads the
     * injected utility; a host that is not a BaseActivity fails the cast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (activity as BaseActivity).getComponent().inject(this)
        Analytics.trackScreen(utility, javaClass.canonicalName)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The sheet opens fully expanded and can be hidden by dragging it down.
        return BottomSheetDialog(requireContext()).apply {
            behavior.apply {
                isHideable = true
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutRes = getLayoutRes()
        // Resize mode shrinks the window when the keyboard appears; the safe-call chain skips this
        // when there is no dialog or window.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return if (layoutRes == null) super.onCreateView(inflater, container, savedInstanceState)
        else inflater.inflate(layoutRes, container, false)
    }

    abstract fun getLayoutRes(): Int?

    override fun onDismiss(dialog: DialogInterface) {
        // The superclass handles the dismissal first, then the listener is told.
        super.onDismiss(dialog)
        listener?.onDismiss()
    }

    fun setDismissListener(listener: OnDismissListener) {
        this.listener = listener
    }

    interface OnDismissListener {
        fun onDismiss()
    }

    fun showErrorDialog(message: String) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()
            .show()
    }

    fun showToast(stringResId: Int) {
        Messenger.showToast(this, getString(stringResId), Toast.LENGTH_SHORT)
    }

    /**
     * Uses viewLifecycleOwner, so it must be called while the view exists; the result listener is
     * removed when that view is destroyed.
     */
    private fun showSelectAddressDialog() {
        val dialog = SelectAddressDialog.newInstance()
        childFragmentManager.setFragmentResultListener(
            SelectAddressDialog.REQUEST_KEY,
            viewLifecycleOwner
        ) { requestKey, bundle ->
            if (requestKey != SelectAddressDialog.REQUEST_KEY) {
                return@setFragmentResultListener
            }
            // A false or missing result flag causes no navigation.
            if (bundle.getBoolean(SelectAddressDialog.RESULT_KEY)) {
                mainRouter.navigateTo(AppRouter.mainScreen(true))
                dialog.dismiss()
            }
        }
        dialog.show(childFragmentManager, "SelectAddressDialog")
    }
}

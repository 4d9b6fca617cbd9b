/*
 * Base for Moxy fragments that inflate an optional layout and then call the setupInsets and
 * setupAccessibility hooks once the view exists. It adds helpers for dialing, opening URIs,
 * showing toasts, reading the app cache and checking location permission, and it can skip state
 * saving.
 */
package app.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import di.component
import moxy.MvpAppCompatFragment
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R

abstract class BaseFragment2 : MvpAppCompatFragment() {

    var shouldRetainState = true

    open fun getLayoutId(): Int? = null

    fun <C> getComponent(type: Class<C>): C = component(type)

    open fun setupInsets() = Unit

    open fun setupAccessibility() = Unit

    open fun onBackPressed() = false

    fun callPhone(phone: String?) = startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

    fun permissionChecker() = PermissionChecker(requireContext())

    class PermissionChecker(private val context: Context) {
        // Either fine or coarse location being granted counts as having permission.
        fun hasLocationPermission() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun showError(@StringRes message: Int) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

    fun showDefaultError() = showError(R.string.error_default)

    /**
     * Requires an attached activity whose application is ObterelApplication, or the cast throws.
     */
    fun getApp() = requireActivity().application as ObterelApplication

    fun getAppConfig() = getApp().component.appCache()

    fun openUri(uri: Uri, type: String?) = startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupInsets()
        setupAccessibility()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getLayoutId()?.let { inflater.inflate(it, container, false) }

    /**
     * When shouldRetainState is false, super is skipped, so neither the fragment nor its Moxy
     * superclass writes anything into outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (shouldRetainState) super.onSaveInstanceState(outState)
    }
}

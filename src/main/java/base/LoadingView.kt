/*
 * A view that can switch its loading indicator on or off.
 */
package base

interface LoadingView {
    fun showLoading(value: Boolean)
}

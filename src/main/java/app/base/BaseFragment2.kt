package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import di.parentComponent
import moxy.MvpAppCompatFragment

/** A screen with a Moxy presenter, injected from the component of the flow it is in. */
abstract class BaseFragment2 : MvpAppCompatFragment() {

    open fun getLayoutId(): Int? = null

    fun <C> requireComponent(type: Class<C>): C = parentComponent(type)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getLayoutId()?.let { inflater.inflate(it, container, false) }
}

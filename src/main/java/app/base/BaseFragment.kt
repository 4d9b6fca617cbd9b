package app.base

import moxy.MvpAppCompatFragment

abstract class BaseFragment : MvpAppCompatFragment() {

    /** The component this fragment hands to its children. */
    open fun getComponent(): Any? = null
}

/*
 * Base for flow container fragments, which all inflate the shared fragment_flow layout.
 */
package app.base

import ru.obterel.android.R

abstract class FlowFragment : BaseFragment() {

    override val layoutId: Int? get() = R.layout.fragment_flow
}

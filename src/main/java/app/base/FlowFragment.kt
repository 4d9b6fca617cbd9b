package app.base

import ru.obterel.android.R

/** A flow of screens in its own container, navigated by its own router. */
abstract class FlowFragment : BaseFragment() {

    override val layoutId: Int? get() = R.layout.fragment_flow
}

package ru.obterel.android.view.dialog

import androidx.fragment.app.DialogFragment

class StopListDialog : DialogFragment() {
    var resultListener: ((Boolean) -> Unit)? = null
}

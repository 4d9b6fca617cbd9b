package dialogs

import android.content.DialogInterface
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet that runs the action its screen gave it once it is dismissed. */
abstract class DismissActionSheet : BottomSheetDialogFragment() {

    private var onDismissAction: (() -> Unit)? = null

    fun setOnDismissAction(action: () -> Unit) {
        onDismissAction = action
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissAction?.invoke()
        onDismissAction = null
    }
}

/*
 * Bottom sheet base that runs one stored action on dismissal, then clears it, so the action fires
 * at most once per setOnDismissAction call.
 */
package dialogs

import android.content.DialogInterface
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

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

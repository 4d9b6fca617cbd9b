/*
 * Wraps a progress bar so that start and stop only switch its indeterminate animation on and off.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class GoulashProgress(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    fun start() = run { isIndeterminate = true }
    fun stop() = run { isIndeterminate = false }
}

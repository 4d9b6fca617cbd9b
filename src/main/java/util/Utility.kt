/*
 * Injectable holder that makes a Context available to the classes that use it.
 */
package util

import android.content.Context
import javax.inject.Inject

class Utility @Inject constructor(val context: Context)

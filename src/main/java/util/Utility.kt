package util

import android.content.Context
import javax.inject.Inject

/** What the screen analytics tell about the app. */
class Utility @Inject constructor(val context: Context)

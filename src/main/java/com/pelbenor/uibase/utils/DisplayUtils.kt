/*
 * Reads the current display width, in pixels, from the context's resources.
 */
package com.pelbenor.uibase.utils

import android.content.Context

object DisplayUtils {
    fun getScreenWidth(context: Context): Float {
        return context.resources.displayMetrics.widthPixels.toFloat()
    }
}

/*
 * Makes an activity's status bar transparent and switches its icons to the dark style used on
 * light backgrounds.
 */
package com.pelbenor.uibase.utils

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

object ScreenAdapterUtils {
    /** A transparent status bar with dark icons. */
    fun transparentDark(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars = true
    }
}

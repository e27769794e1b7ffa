/*
 * Keeps one screenshot of the home page in memory and replaces it on each capture.
 */
package com.galletec.ccliulanqiusss.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object WebMainTool {
    /** The latest screenshot of the home page, its preview. */
    var homeScreenshot: Bitmap? = null

    fun takeHomeScreenshotOfView(view: View, recycleOld: Boolean) {
        // Skips views that are not yet laid out, since createBitmap throws for a zero size.
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val old = homeScreenshot
        homeScreenshot = bitmap
        if (recycleOld) old?.recycle()
    }
}

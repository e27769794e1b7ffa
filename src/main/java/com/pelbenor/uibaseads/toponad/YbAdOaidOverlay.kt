/*
 * Places a label with the oaid value over an activity's window and returns a closure that removes
 * the label again.
 */
package com.pelbenor.uibaseads.toponad

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

object YbAdOaidOverlay {
    /** Set by the app; no OAID SDK is here. */
    var oaid = ""

    /** Shows the OAID over the activity's window and returns what removes it. */
    fun showOaidOnInterstitial(activity: Activity): () -> Unit {
        val decor = activity.window.decorView as ViewGroup
        val label = TextView(activity).apply {
            text = "OAID: $oaid"
            setTextColor(Color.WHITE)
            setBackgroundColor(0x80000000.toInt())
        }
        // Added to the decor view so it floats above all content; it wraps its text and sits in
        // the bottom start corner.
        decor.addView(label, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))
        return { decor.removeView(label) }
    }
}

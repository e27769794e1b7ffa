// Stand-in for XPopup's CenterPopupView (com.lxj.xpopup), which no registry here serves: a popup
// centred over the activity's content, with only what the app calls.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

open class CenterPopupView(context: Context) : FrameLayout(context) {
    var dismissOnTouchOutside = true
    var dismissOnBackPressed = true
    var isRequestFocus = true
    var offsetY = 0
    private var created = false

    /**
     * The stub never reads getMaxWidth or getMaxHeight, so nothing caps the popup's size; the
     * XPopup library uses them to limit the centred content.
     */
    open fun getMaxWidth(): Int = 0
    open fun getMaxHeight(): Int = 0
    open fun getImplLayoutId(): Int = 0
    open fun getPopupWidth(): Int = 0
    protected open fun onCreate() {}

    fun show(): CenterPopupView {
        if (!created) {
            val body = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false)
            body.isClickable = true
            body.translationY = offsetY.toFloat()
            val width = if (getPopupWidth() != 0) getPopupWidth() else LayoutParams.WRAP_CONTENT
            addView(body, LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            setBackgroundColor(0x80000000.toInt())
            setOnClickListener { if (dismissOnTouchOutside) dismiss() }
            created = true
            onCreate()
        }
        if (parent == null) {
            (context as Activity).findViewById<ViewGroup>(android.R.id.content).addView(this)
        }
        if (isRequestFocus) {
            isFocusableInTouchMode = true
            requestFocus()
        }
        return this
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && dismissOnBackPressed) {
            dismiss()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Removes the popup at once, whereas the XPopup library plays an exit animation before
     * removing it.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}

// Stand-in for XPopup (com.lxj.xpopup), which no registry here serves: only what the app calls.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.CenterPopupView

class XPopup {
    class Builder(private val context: Context) {
        private var dismissOnTouchOutside = true
        private var dismissOnBackPressed = true
        private var offsetY = 0
        private var isRequestFocus = true

        fun dismissOnTouchOutside(value: Boolean) = apply { dismissOnTouchOutside = value }
        fun dismissOnBackPressed(value: Boolean) = apply { dismissOnBackPressed = value }
        /** This stand-in has no dragging. */
        fun enableDrag(value: Boolean) = this
        fun offsetY(value: Int) = apply { offsetY = value }
        fun isRequestFocus(value: Boolean) = apply { isRequestFocus = value }

        fun asCustom(popup: CenterPopupView): CenterPopupView {
            popup.dismissOnTouchOutside = dismissOnTouchOutside
            popup.dismissOnBackPressed = dismissOnBackPressed
            popup.isRequestFocus = isRequestFocus
            popup.offsetY = offsetY
            return popup
        }
    }
}

/*
 * Shows a short toast through YbAppTool.context, which must be set before the first call.
 */
package com.pelbenor.uibase.utils

import android.widget.Toast
import com.pelbenor.uibase.ybkj.YbAppTool

object YbToast {
    fun show(msg: String) {
        Toast.makeText(YbAppTool.context, msg, Toast.LENGTH_SHORT).show()
    }
}

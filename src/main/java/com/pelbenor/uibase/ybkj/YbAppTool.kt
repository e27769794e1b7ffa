/*
 * Holds the application context for shared helpers and writes debug log lines.
 */
package com.pelbenor.uibase.ybkj

import android.content.Context
import android.util.Log

object YbAppTool {
    /** The application context, handed in by the app's Application class. */
    lateinit var context: Context

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

/*
 * Gives YbAppTool the application context before any activity or toast needs it.
 */
package com.galletec.ccliulanqiusss

import android.app.Application
import com.pelbenor.uibase.ybkj.YbAppTool

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        YbAppTool.context = this
    }
}

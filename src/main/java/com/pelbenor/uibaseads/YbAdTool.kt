/*
 * Keeps a running count of shown ads in private preferences and logs each ad with its info.
 */
package com.pelbenor.uibaseads

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.pelbenor.uibase.ybkj.YbAppTool

object YbAdTool {
    var insertRetryCount = 3

    /** Counts a shown ad in the app's SharedPreferences; no backend is here to upload to. */
    fun appAdUploadCount(activity: Activity, entity: ATAdInfo) {
        val prefs = activity.getSharedPreferences("yb_ad", Context.MODE_PRIVATE)
        // A missing count reads as 0, so the first ad stores 1.
        val count = prefs.getInt("ad_show_count", 0) + 1
        prefs.edit().putInt("ad_show_count", count).apply()
        YbAppTool.log("YbAdTool", "广告展示次数=$count, $entity")
    }
}

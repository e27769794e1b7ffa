package com.galletec.ccliulanqiusss

import android.os.Looper
import android.webkit.WebView
import android.widget.GridLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithHomePageAndOpensPages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        val grid = activity.findViewById<GridLayout>(R.id.gridQuickLookUrlDataBeans)
        assertEquals(8, grid.childCount)
        assertEquals("添加", grid.getChildAt(7).findViewById<TextView>(R.id.tvName).text)
        grid.getChildAt(0).performClick()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://www.baidu.com/", shadowOf(webView).lastLoadedUrl)
    }
}

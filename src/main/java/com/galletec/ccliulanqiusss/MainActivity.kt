/*
 * Shows the home fragment with a web view laid over it. Text or a link that the fragment reports
 * opens in the web view, and Back hides the view again. The activity and the fragment pass search
 * state both ways: the fragment turns the search button on and off and reports what to open.
 * openPage then builds the URL, shows the view and enables the Back callback.
 */
package com.galletec.ccliulanqiusss

import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import com.galletec.ccliulanqiusss.fragment.HomeItemMainFragment
import java.net.URLEncoder

class MainActivity : FragmentActivity() {
    private lateinit var webView: WebView

    /** Enabled while a page shows: Back then returns to the home page. */
    private val backToHome = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            webView.visibility = View.GONE
            // Disabling itself hands the next Back press to the default handling, which leaves the
            // activity.
            isEnabled = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        webView.webViewClient = WebViewClient()
        onBackPressedDispatcher.addCallback(this, backToHome)
        // Reuses the fragment that the manager restored after recreation, so the listeners below
        // attach to the one on screen.
        val home = supportFragmentManager.findFragmentById(R.id.homeContainer) as? HomeItemMainFragment
            ?: HomeItemMainFragment().also {
                supportFragmentManager.beginTransaction().replace(R.id.homeContainer, it).commit()
            }
        val btnSearch = findViewById<Button>(R.id.btnSearch)
        btnSearch.setOnClickListener { home.searchAction() }
        home.onSearchBtnEnableListener = { btnSearch.isEnabled = it }
        home.onSearchClickListener = { openPage(it) }
    }

    /** A web URL opens as it is; any other text is searched on the first quick link's engine. */
    private fun openPage(text: String) {
        // Only text that starts with an http or https scheme counts as a URL; "m.test" without a
        // scheme is searched as words.
        val url = if (URLUtil.isNetworkUrl(text)) text else SEARCH_URL + URLEncoder.encode(text, "UTF-8")
        webView.loadUrl(url)
        webView.visibility = View.VISIBLE
        backToHome.isEnabled = true
    }

    companion object {
        const val SEARCH_URL = "https://www.baidu.com/s?wd="
    }
}

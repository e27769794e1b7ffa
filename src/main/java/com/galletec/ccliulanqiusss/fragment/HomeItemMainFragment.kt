/*
 * Shows the home page: a search box, a scan button and a grid of quick-link tiles built from a
 * fixed list plus links stored in the repository. quickLinks is the shared state. loadAllQuick and
 * the add dialog insert into it, and the delete button removes from it. Each change calls
 * refreshQuickLinks to rebuild every tile and, when bg is visible, capture a screenshot. Search
 * and scan open other fragments and pass back their result, as does a tile click, through
 * onSearchClickListener. The add tile must stay last in quickLinks, because each insert goes to
 * index size - 1.
 */
package com.galletec.ccliulanqiusss.fragment

import android.app.Activity
import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope
import com.galletec.ccliulanqiusss.R
import com.galletec.ccliulanqiusss.databinding.FragmentHomeBinding
import com.galletec.ccliulanqiusss.dialog.HomeBqAddBottomDialog
import com.galletec.ccliulanqiusss.fragment.scan.HomeScanFragment
import com.galletec.ccliulanqiusss.sqlit.QuickLookUrlDataBean
import com.galletec.ccliulanqiusss.sqlit.QuickLookUrlDataBeanRepository
import com.galletec.ccliulanqiusss.util.WebMainTool
import com.pelbenor.uibase.dialog.bottomDialog
import com.pelbenor.uibase.utils.IntentStarter
import com.pelbenor.uibase.utils.ScreenAdapterUtils
import com.pelbenor.uibase.utils.YbToast
import kotlinx.coroutines.launch

class HomeItemMainFragment : WebBaseFragment<FragmentHomeBinding>() {
    var onSearchClickListener: ((String) -> Unit)? = null
    var onSearchBtnEnableListener: ((Boolean) -> Unit)? = null
    /**
     * The getter ignores the backing field and trims the text first, so a box holding only "  "
     * reports false.
     */
    var textHasText = false
        get() = mViewBinding.editTextSearch.text.toString().trim().length > 0
    /**
     * Built-in tiles carry a drawable and never fetch a favicon. The last entry, with cid -1, is
     * the add tile that every insert keeps at the end.
     */
    private val quickLinks = mutableListOf<QuickLookUrlDataBean>(
        QuickLookUrlDataBean(0, 5, "百度", "https://www.baidu.com/", R.drawable.home_bqnew1),
        QuickLookUrlDataBean(0, 2, "天气", "http://wap.weather.com.cn/", R.drawable.home_bq2),
        QuickLookUrlDataBean(0, 3, "手机铃声", "https://m.556600.com/", R.drawable.home_bq3),
        QuickLookUrlDataBean(0, 4, "热门小说", "https://m.zongheng.com/", R.drawable.home_bq4),

        QuickLookUrlDataBean(0, 6, "新浪网", "https://www.sina.com.cn/", R.drawable.home_bqnew2),
        QuickLookUrlDataBean(0, 7, "DeepSeek", "https://chat.deepseek.com/", R.drawable.home_bqnew3),
        QuickLookUrlDataBean(0, 8, "淘宝网", "https://www.taobao.com/", R.drawable.home_bqnew4),
        QuickLookUrlDataBean(0, -1, "添加", "", R.drawable.home_bq0)
    )

    /**
     * Lazy with requireContext, so the first access must come after the fragment is attached.
     */
    private val repository: QuickLookUrlDataBeanRepository by lazy { QuickLookUrlDataBeanRepository.getInstance(requireContext()) }

    private fun takeScreenshot(instance: HomeItemMainFragment) {
        WebMainTool.takeHomeScreenshotOfView(
            instance.mViewBinding.bg
            , true
        )
    }

    /** Favicon loaders of the tiles now shown; a refresh destroys them with their tiles. */
    private val faviconViews = mutableListOf<WebView>()

    /**
     * Rebuilds the grid from scratch, one inflated tile per entry. The favicon WebViews of the old
     * tiles are destroyed first, so their callbacks cannot write into views that were removed.
     */
    private fun refreshQuickLinks() {
        mViewBinding.gridQuickLookUrlDataBeans.removeAllViews()
        faviconViews.forEach { it.destroy() }
        faviconViews.clear()
        quickLinks.forEachIndexed { index, link ->
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_quick_link, mViewBinding.gridQuickLookUrlDataBeans, false)
            // A null or 0 icon means a user-added link. Its icon comes from the page, but only for
            // http or https URLs; otherwise the layout's default image stays.
            if (link.iconRes != null && link.iconRes != 0) {
                view.findViewById<ImageView>(R.id.ivIcon).setImageResource(link.iconRes)
            } else {
                if (isWebUrl(link.url)) {
                    fetchFavicon(link.url) {
                        if (it != null) {
                            view.findViewById<ImageView>(R.id.ivIcon).setImageBitmap(it)
                        }
                    }
                }
            }
            view.findViewById<TextView>(R.id.tvName).text = link.name
            view.setOnClickListener {
                // The add tile opens the dialog. Tiles with cid 1 ignore the click, and every
                // other tile sends its URL to the listener.
                if (link.cid == -1) {
                    bqAdd()
                } else {
                    if (link.cid != 1) {
                        onSearchClickListener?.invoke(link.url)
                    }
                }
            }
            // Long press toggles the delete button of the tile
            view.setOnLongClickListener {
                // Only tiles with id 0 or below, other than the add tile (cid -1), get the delete
                // toggle. Returning false lets other tiles' long press fall through unhandled.
                if (link.cid != -1 && link.id <= 0) {
                    val btnDelete = view.findViewById<ImageButton>(R.id.btnDelete)
                    if (btnDelete.visibility == View.VISIBLE) {
                        btnDelete.visibility = View.INVISIBLE
                    } else {
                        btnDelete.visibility = View.VISIBLE
                    }
                    return@setOnLongClickListener true
                } else {
                    return@setOnLongClickListener false
                }
            }
            // The captured index stays correct because the grid is rebuilt after every removal.
            // This changes only the in-memory list; the repository is not called here.
            view.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
                quickLinks.removeAt(index)
                refreshQuickLinks()
            }

            mViewBinding.gridQuickLookUrlDataBeans.addView(view)
        }
        // post queues the capture on the UI thread to run after the current pass, so the newly
        // added tiles are in the screenshot.
        if (mViewBinding.bg.visibility == View.VISIBLE) {
            lifecycleScope.launch {
                mViewBinding.gridQuickLookUrlDataBeans.post {
                    takeScreenshot(
                        this@HomeItemMainFragment
                    )
                }
            }
        }
    }

    /**
     * Shows the add dialog inside the bottomDialog builder. The listener is set right after show
     * and runs when the user submits a name and URL.
     */
    fun bqAdd() {
        val supportFragmentManager = requireActivity().supportFragmentManager
        val dialog = HomeBqAddBottomDialog()
        bottomDialog {
            setBindingClass(ViewDataBinding::class.java)
            setDimAmount(0.6f)
            setCanceledOnTouchOutside(false)

            dialog.show(supportFragmentManager, "custom_tag")
        }
        dialog.setOnBqAddListener { name, url ->
            val urlDataBean = QuickLookUrlDataBean(cid = 0, name = name, url = url, iconRes = 0)
            // The insert runs in the background; the grid is refreshed at once without waiting for
            // it.
            lifecycleScope.launch {
                repository.insert(urlDataBean)
            }
            // With the 8 built-in entries, size - 1 is 7. The new link takes index 7 and the add
            // tile moves to 8.
            quickLinks.add(quickLinks.size - 1, urlDataBean)
            refreshQuickLinks()
        }
    }

    fun fetchFavicon(url: String, callback: (Bitmap?) -> Unit) {
        // A throwaway WebView loads the page just to get its icon. It is destroyed when an icon
        // arrives or at the next refresh, so the callback may never run.
        val webView = WebView(requireContext())
        faviconViews.add(webView)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedIcon(view: WebView, icon: Bitmap) {
                callback(icon)
                webView.destroy()
            }
        }
        webView.loadUrl(url)
    }

    override fun onFragmentCreated() {
        ScreenAdapterUtils.transparentDark(requireActivity())
        // Tapping the box or its container opens HomeSearchFragment instead of typing in place;
        // the box's own text is read only by searchAction.
        mViewBinding.homesearch.setOnClickListener {
            showSearchKey()
        }
        mViewBinding.editTextSearch.setOnClickListener {
            showSearchKey()
        }
        // Only a RESULT_OK return carrying a non-null "scanKey" extra is forwarded as a search.
        mViewBinding.homescan.setOnClickListener {
            IntentStarter.create(this).withActivityResultCallback {
                if (it.resultCode == Activity.RESULT_OK) {
                    val stringExtra = it.data?.getStringExtra("scanKey")
                    if (stringExtra != null)
                        onSearchClickListener?.invoke(stringExtra)
                }
            }.startFragment(HomeScanFragment::class.java)

        }

        mViewBinding.editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Checks the untrimmed length, so "  " enables the button even though searchAction
            // would then reject it with a toast.
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length > 0) {
                    onSearchBtnEnableListener?.invoke(true)
                } else {
                    onSearchBtnEnableListener?.invoke(false)
                }
            }
        })
        // Tapping the background dismisses the keyboard opened for the search box.
        mViewBinding.bg.setOnClickListener {
            hideKeyboard()
        }
        // Builds the first grid; the stored links arrive asynchronously.
        loadAllQuick()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Searches with the trimmed text. Empty or blank input shows a prompt instead of calling the
     * listener.
     */
    fun searchAction() {
        val trim = mViewBinding.editTextSearch.text.toString().trim()
        if (trim.isNotEmpty()) {
            onSearchClickListener?.invoke(trim)
        } else {
            YbToast.show("请输入问题或输入网址")
        }
    }

    /**
     * Uses the search box's window token, so the call works whichever view holds focus in that
     * window.
     */
    fun hideKeyboard() {
        val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(mViewBinding.editTextSearch.windowToken, 0)
    }


    /**
     * Forwards the "searchKey" extra only when the search fragment returns RESULT_OK and the extra
     * is present.
     */
    fun showSearchKey() {
        IntentStarter.create(this).withActivityResultCallback {
            if (it.resultCode == Activity.RESULT_OK) {
                val stringExtra = it.data?.getStringExtra("searchKey")
                if (stringExtra != null)
                    onSearchClickListener?.invoke(stringExtra)
            }
        }.startFragment(HomeSearchFragment::class.java)
    }

    fun isWebUrl(url: String): Boolean {
        if (url.isEmpty()) {
            return false
        } else if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            return true
        } else {
            return false
        }
    }

    /**
     * Inserts all stored links as one block before the add tile; with 3 stored links they take
     * indices 7 to 9 and the add tile moves to 10. The grid is refreshed even when nothing is
     * stored.
     */
    fun loadAllQuick() {
        lifecycleScope.launch {
            val allLinks: List<QuickLookUrlDataBean> = repository.allLinks()
            if (allLinks.isNotEmpty()) {
                quickLinks.addAll(quickLinks.size - 1, allLinks)
            }
            refreshQuickLinks()
        }
    }
}

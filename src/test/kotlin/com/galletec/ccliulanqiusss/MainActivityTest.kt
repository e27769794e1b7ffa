/*
 * Drives MainActivity under Robolectric through its home page: the default tiles, opening a tile
 * and going back, searching from the home field, the separate search page, adding a link through
 * the dialog, and the long-press delete toggle. Tests read tiles straight from the grid and the
 * last loaded URL from the shadow web view. They call pump so coroutine work on other threads can
 * post its results to the main looper.
 */
package com.galletec.ccliulanqiusss

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.*
import androidx.fragment.app.DialogFragment
import com.galletec.ccliulanqiusss.fragment.HomeSearchFragment
import com.galletec.ccliulanqiusss.util.WebMainTool
import com.pelbenor.uibase.utils.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs the main looper, its clock moved on by millis each time, while background work comes back. */
fun pump(times: Int = 20, millis: Long = 0) = repeat(times) {
    // The real sleep lets IO-thread work finish before the looper runs; millis also moves the
    // looper clock, which delayed posts need.
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test starts a fresh activity and waits until the stored links have loaded.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { pump() }

    private fun MainActivity.tiles() = findViewById<GridLayout>(R.id.gridQuickLookUrlDataBeans).let { grid ->
        List(grid.childCount) { grid.getChildAt(it) }
    }

    private fun View.name() = findViewById<TextView>(R.id.tvName).text.toString()

    private fun MainActivity.loadedUrl() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun startsWithQuickLinksAndOpensATileUntilBack() {
        // Cleared first, so the assertion below proves that this start took a new screenshot.
        WebMainTool.homeScreenshot = null
        val activity = start()
        // The add tile follows the seven default links.
        assertEquals(listOf("百度", "天气", "手机铃声", "热门小说", "新浪网", "DeepSeek", "淘宝网", "添加"), activity.tiles().map { it.name() })
        assertNotNull(WebMainTool.homeScreenshot)
        activity.tiles()[1].performClick()
        assertEquals("http://wap.weather.com.cn/", activity.loadedUrl())
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals(View.VISIBLE, webView.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, webView.visibility)
    }

    @Test
    fun searchFromHomeOpensTextAsSearch() {
        val activity = start()
        val edit = activity.findViewById<EditText>(R.id.editTextSearch)
        val btnSearch = activity.findViewById<Button>(R.id.btnSearch)
        assertFalse(btnSearch.isEnabled)
        // Whitespace alone enables the button, but the search trims it, rejects it with a toast
        // and loads nothing.
        edit.setText("  ")
        assertTrue(btnSearch.isEnabled)
        btnSearch.performClick()
        assertEquals("请输入问题或输入网址", ShadowToast.getTextOfLatestToast())
        assertNull(activity.loadedUrl())
        edit.setText(" 天气 预报 ")
        btnSearch.performClick()
        // Trimmed text with an inner space is encoded as UTF-8: the space becomes + and each
        // character becomes three percent-escaped bytes.
        assertEquals("https://www.baidu.com/s?wd=%E5%A4%A9%E6%B0%94+%E9%A2%84%E6%8A%A5", activity.loadedUrl())

        val imm = activity.getSystemService(InputMethodManager::class.java)
        imm.showSoftInput(edit, 0)
        // Tapping the background must hide the keyboard.
        activity.findViewById<View>(R.id.bg).performClick()
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun searchPageResultOpensPage() {
        val activity = start()
        activity.findViewById<View>(R.id.homesearch).performClick()
        // Home starts the search page for a result; the test builds that host from the same intent
        // and hands its result back by hand.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(HomeSearchFragment::class.java.name, intent.getStringExtra(IntentStarter.EXTRA_FRAGMENT))
        val page = Robolectric.buildActivity(FragmentHostActivity::class.java, intent).setup().get()
        // A network URL is returned trimmed and opens as it is, not as a search.
        page.findViewById<EditText>(R.id.searchEdit).setText(" https://m.test/ ")
        page.findViewById<View>(R.id.searchBtn).performClick()
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(page).resultIntent)
        assertEquals("https://m.test/", activity.loadedUrl())
    }

    @Test
    fun addedLinkIsStoredAndListedAfterRestartWithoutDeleteToggle() {
        val activity = start()
        activity.tiles().last().performClick()
        // Runs the pending dialog transaction so the fragment can be found by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("custom_tag") as DialogFragment
        val view = dialog.requireView()
        view.findViewById<EditText>(R.id.etName).setText("测试")
        view.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("请输入名称和网址", ShadowToast.getTextOfLatestToast())
        // A missing URL keeps the dialog shown.
        assertTrue(dialog.isAdded)
        view.findViewById<EditText>(R.id.etUrl).setText("https://link.test/")
        view.findViewById<View>(R.id.btnConfirm).performClick()
        pump()
        // New links are placed before the add tile.
        assertEquals(listOf("测试", "添加"), activity.tiles().takeLast(2).map { it.name() })
        activity.tiles()[7].performClick()
        assertEquals("https://link.test/", activity.loadedUrl())

        // A second activity reads the same database, so the added link must come back from
        // storage.
        val restarted = start()
        val tiles = restarted.tiles()
        assertEquals(listOf("测试", "添加"), tiles.takeLast(2).map { it.name() })
        // A stored link has a row id above 0: its long press is not handled.
        assertFalse(tiles[7].performLongClick())
        assertEquals(View.INVISIBLE, tiles[7].findViewById<View>(R.id.btnDelete).visibility)
    }

    @Test
    fun longPressTogglesDeleteAndDeleteRemovesTile() {
        val activity = start()
        val tile = activity.tiles()[0]
        val btnDelete = tile.findViewById<View>(R.id.btnDelete)
        // Default tiles have id 0, so a long press toggles their delete button.
        assertTrue(tile.performLongClick())
        assertEquals(View.VISIBLE, btnDelete.visibility)
        tile.performLongClick()
        assertEquals(View.INVISIBLE, btnDelete.visibility)
        btnDelete.performClick()
        // Deleting the first default leaves seven tiles, with the second default now first.
        assertEquals(7, activity.tiles().size)
        assertEquals("天气", activity.tiles()[0].name())
        assertFalse(activity.tiles().last().performLongClick())
    }
}

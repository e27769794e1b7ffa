/*
 * Robolectric tests that run the interstitial and native ad managers against the stub ad classes.
 * Each listener callback is recorded as a string in events, so a test can assert the exact order
 * of callbacks. The stubs finish loading through posts to the main looper, so each test idles the
 * shadow looper before it asserts. The interstitial manager is a shared singleton whose listener
 * is set again by each test instance, while each native case builds its own manager.
 */
package com.pelbenor.uibaseads

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.anythink.nativead.api.ATNativeAdView
import com.pelbenor.uibaseads.toponad.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdManagersTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh activity and a
     * fresh events list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * The listener is replaced on the shared singleton so that callbacks land in this instance's
     * events list.
     */
    private val insert = YbAdTopOnInsertManager.instance.apply {
        listen = object : YbAdInsertInterface {
            override fun onInsertShow() { events += "show" }
            override fun onInsertClose() { events += "close" }
            override fun onInsertFail() { events += "fail" }
            override fun insertFinish(success: Boolean) { events += "finish $success" }
        }
    }

    /**
     * Only direct children of the decor view are searched, so a label nested deeper would not be
     * found.
     */
    private fun oaidLabel() = (activity.window.decorView as ViewGroup).let { decor ->
        (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()
    }

    @Test
    fun interstitialStartsOnceWithIdsShowsAndCloses() {
        // With an empty placement id, loadFirstInsert is expected to leave nothing cached.
        YbAdTopOnConfig.toponInsertPlacementID = ""
        insert.loadFirstInsert(activity)
        assertFalse(insert.alreadyCached)
        YbAdTopOnConfig.toponInsertPlacementID = "insert1"
        YbAdOaidOverlay.oaid = "oaid-1"
        insert.loadFirstInsert(activity)
        assertTrue(insert.alreadyCached)
        // Idling runs the stub's posted load, which makes the placement ready before showInsert is
        // called.
        shadowOf(Looper.getMainLooper()).idle()

        insert.showInsert(activity)
        assertEquals(listOf("show"), events)
        assertEquals(1, activity.getSharedPreferences("yb_ad", Context.MODE_PRIVATE).getInt("ad_show_count", 0))
        assertEquals("OAID: oaid-1", oaidLabel()?.text)
        // Dismissing the dialog fires the stub's dismiss listener, which reports the close; the
        // idle then lets any queued main-looper work run before the checks.
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("show", "close", "finish true"), events)
        assertNull(oaidLabel())
    }

    @Test
    fun interstitialNeverReadyRetriesEachSecondThenFails() {
        YbAdTopOnConfig.toponInsertPlacementID = "never-loaded"
        // This placement was never given to init, so the stub never reports it ready.
        insert.showInsert(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertEquals(emptyList<String>(), events)
        // The failure lands at exactly 2000 ms: idling 1999 ms gives no events, and one more
        // millisecond gives both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("fail", "finish false"), events)
    }

    @Test
    fun nativeAdLoadsIntoViewAndCloseButtonDestroysIt() {
        YbAdTopOnConfig.toponNativePlacementID = "native1"
        // The parent is made the activity's content view, so the ad view is attached to a window.
        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        val spacer = View(activity).apply { tag = "yb_native_ad_spacer" }
        val adView = ATNativeAdView(activity)
        parent.addView(spacer)
        parent.addView(adView)
        val manager = YbAdTopOnNativeManager()
        manager.addOnLoadSettledListener { events += "settled $it" }
        manager.onAdClosed = { events += "closed" }
        manager.onDestroyView = { events += "destroyed" }
        manager.loadNativeAd(activity, adView)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("settled true"), events)
        // The ad view's height is expected to be set to the measured height of the rendered ad
        // child.
        assertEquals(adView.getChildAt(0).measuredHeight, adView.layoutParams.height)
        assertTrue(adView.layoutParams.height > 0)

        ((adView.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        // The click goes to the stub's close button, the first child of the frame rendered into
        // adView; it should give closed and then destroyed.
        assertEquals(listOf("settled true", "closed", "destroyed"), events)
        // No children left means the close path removed the tagged spacer as well as the ad view.
        assertEquals(0, parent.childCount)
    }

    @Test
    fun nativeAdSettlesFalseForEmptyIdOrWrongContainer() {
        YbAdTopOnConfig.toponNativePlacementID = ""
        val parent = FrameLayout(activity)
        val adView = ATNativeAdView(activity).also { parent.addView(it) }
        // The stub fails the request for an empty id, and the ad view is then expected to be
        // detached from its parent.
        YbAdTopOnNativeManager().apply { addOnLoadSettledListener { events += "empty id $it" } }.loadNativeAd(activity, adView)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(adView.parent)

        YbAdTopOnConfig.toponNativePlacementID = "native1"
        // A plain FrameLayout instead of an ATNativeAdView should also settle false.
        YbAdTopOnNativeManager().apply { addOnLoadSettledListener { events += "frame $it" } }.loadNativeAd(activity, FrameLayout(activity))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("empty id false", "frame false"), events)
    }
}

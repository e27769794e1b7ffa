/*
 * Preloads interstitial ads through the AnyThink auto-ad API and shows them on demand, polling for
 * readiness until a retry budget runs out. loadFirstInsert must run first: it gives the insert and
 * full placement IDs the screen size as local extras and registers them for automatic loading,
 * only once. showInsert then checks the insert placement and either shows it or retries on the
 * main thread every second. While an ad is on screen, an overlay from YbAdOaidOverlay is shown and
 * its removal callback is held in closeCallback. Each result goes to listen, which is dropped
 * after one result.
 */
package com.pelbenor.uibaseads.toponad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdStatusInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitialAutoAd
import com.anythink.interstitial.api.ATInterstitialAutoEventListener
import com.anythink.interstitial.api.ATInterstitialAutoLoadListener
import com.pelbenor.uibase.ybkj.YbAppTool
import com.pelbenor.uibaseads.YbAdTool

/**
 * 插屏
 */
class YbAdTopOnInsertManager private constructor() {
    /**
     * Set only after init has been called, so later loadFirstInsert calls return at once; nothing
     * in this class resets it.
     */
    var alreadyCached: Boolean = false
    /**
     * True from the show callback until the close callback.
     */
    var insertShow: Boolean = false
    /**
     * One-shot receiver: it is set to null after a close or a final failure, so it must be
     * assigned again before each showInsert.
     */
    var listen: YbAdInsertInterface? = null
    /**
     * Removes the overlay added for the current show; it runs before a new show replaces it and
     * again on close.
     */
    private var closeCallback: (() -> Unit)? = null

    /**
     * 首次加载插屏广告
     */
    fun loadFirstInsert(context: Context) {
        if (alreadyCached) return
        val insertPlacementId = YbAdTopOnConfig.toponInsertPlacementID
        val full = YbAdTopOnConfig.toponFullPlacementID
        val displayMetrics = context.resources.displayMetrics
        val config: MutableMap<String, Any> = mutableMapOf()
        // Sizes are stored as Double, for example a 1080 x 2400 screen gives 1080.0 and 2400.0.
        config["key_width"] = displayMetrics.widthPixels * 1.0
        config["key_height"] = displayMetrics.heightPixels * 1.0
        if (insertPlacementId.isNotEmpty()) {
            ATInterstitialAutoAd.setLocalExtra(insertPlacementId, config)
        }
        if (full.isNotEmpty()) {
            ATInterstitialAutoAd.setLocalExtra(full, config)
        }
        val ids = ArrayList<String>()
        if (insertPlacementId.isNotEmpty()) {
            ids.add(insertPlacementId)
        }
        if (full.isNotEmpty()) {
            ids.add(full)
        }
        // With both IDs empty, nothing is initialized and alreadyCached stays false, so a later
        // call can try again.
        if (ids.isEmpty()) return
        // Load results are ignored here; readiness is checked at show time with isAdReady.
        ATInterstitialAutoAd.init(context, ids.toTypedArray(), object : ATInterstitialAutoLoadListener {
            override fun onInterstitialAutoLoaded(placementId: String?) {}

            override fun onInterstitialAutoLoadFail(placementId: String?, adError: AdError?) {}
        })
        alreadyCached = true
    }

    /**
     * 展示插屏广告
     */
    fun showInsert(activity: Activity) {
        // Starts with the full budget, so the first attempt is numbered 1.
        showInsertCount(activity, YbAdTool.insertRetryCount)
    }

    fun showInsertCount(activity: Activity, count: Int) {
        val insertPlacementId = YbAdTopOnConfig.toponInsertPlacementID
        // With insertRetryCount 3, count 3 gives attempt 1 and count 1 gives attempt 3.
        val attemptIndex = YbAdTool.insertRetryCount - count + 1
        YbAppTool.log("YbAdInsert", "插屏请求, 第${attemptIndex}次请求, 剩余重试=$count")
        // Runs on every attempt, retries included, before the readiness check.
        ATInterstitialAutoAd.entryAdScenario(insertPlacementId, "insert")
        if (ATInterstitialAutoAd.isAdReady(insertPlacementId)) {
            val showConfig = ATShowConfig.Builder().scenarioId("insert").build()
            // Removes any overlay left from an earlier show before a new one is added.
            closeCallback?.invoke()
            closeCallback = YbAdOaidOverlay.showOaidOnInterstitial(activity)
            ATInterstitialAutoAd.show(activity, insertPlacementId, showConfig, object : ATInterstitialAutoEventListener() {
                override fun onInterstitialAdClicked(entity: ATAdInfo) {}
                // Closing counts as success: the overlay is removed, then onInsertClose and
                // insertFinish(true) run, then the listener is dropped.
                override fun onInterstitialAdClose(entity: ATAdInfo) {
                    insertShow = false
                    closeCallback?.invoke()
                    closeCallback = null
                    listen?.onInsertClose()
                    listen?.insertFinish(true)
                    listen = null
                }

                override fun onInterstitialAdShow(entity: ATAdInfo) {
                    insertShow = true
                    YbAppTool.log("YbAdInsert", "插屏展示成功, 第${attemptIndex}次请求")
                    YbAdTool.appAdUploadCount(activity, entity)
                    listen?.onInsertShow()
                }

                override fun onInterstitialAdVideoEnd(entity: ATAdInfo) {}
                override fun onInterstitialAdVideoError(error: AdError) {
                    YbAppTool.log("YbAdInsert", "插屏播放错误, 第${attemptIndex}次请求, error: $error")
                }

                override fun onInterstitialAdVideoStart(entity: ATAdInfo) {}
            })
        } else {
            val adStatusInfo: ATAdStatusInfo = ATInterstitialAutoAd.checkAdStatus(insertPlacementId)
            // Another attempt is made only while count is above 1, so a count of 1 or less fails
            // at once.
            if (count > 1) {
                YbAppTool.log("YbAdInsert", "插屏未就绪, 第${attemptIndex}次请求, ${if (adStatusInfo.isLoading) "广告加载中" else "广告未加载或未就绪"}, isLoading=${adStatusInfo.isLoading}, 1秒后重试")
                // The retry runs on the main thread after 1000 ms, so a budget of 3 waits up to 2
                // seconds in total.
                Handler(Looper.getMainLooper()).postDelayed({ showInsertCount(activity, count - 1) }, 1000)
            } else {
                YbAppTool.log("YbAdInsert", "插屏未就绪, 第${attemptIndex}次请求失败, isLoading=${adStatusInfo.isLoading}, 无剩余重试")
                // Final failure: onInsertFail, then insertFinish(false), then the listener is
                // dropped.
                listen?.onInsertFail()
                listen?.insertFinish(false)
                listen = null
            }
        }
    }

    companion object {
        /**
         * Every caller shares this one instance, and with it the flags and the listener.
         */
        val instance: YbAdTopOnInsertManager
            get() = InstanceHelper.sSingle
    }

    /**
     * A Kotlin object is initialized on first access, so the single manager is created when
     * instance is first read.
     */
    object InstanceHelper {
        val sSingle = YbAdTopOnInsertManager()
    }
}

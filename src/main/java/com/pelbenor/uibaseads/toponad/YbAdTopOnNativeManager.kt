/*
 * Loads one native ad into one container view and renders it there, reporting when each load
 * settles. loadNativeAd reuses a ready loader or calls requestNativeAd, whose load callback goes
 * to showAd. showAd checks the ad status, swaps the bound NativeAd and fills the container.
 * Express ads are rendered and sized in a posted task, while self-rendered ads are prepared right
 * away. Most outcomes end in notifySettled, which fires the queued one-shot listeners. Failures
 * and the user closing the ad go through destroy, which detaches the container and a tagged spacer
 * from the parent and clears the callbacks.
 */
package com.pelbenor.uibaseads.toponad

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeDislikeListener
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.NativeAd
import com.pelbenor.uibase.utils.DisplayUtils
import com.pelbenor.uibase.ybkj.YbAppTool

class YbAdTopOnNativeManager {
    /**
     * Created lazily by requestNativeAd; when it is null, the next load makes a new network
     * request.
     */
    private var nativeLoader: ATNative? = null
    /**
     * The ad currently bound to the container. It is destroyed before being replaced and in
     * destroy.
     */
    private var nativeAd: NativeAd? = null
    /**
     * showAd only succeeds when this is an ATNativeAdView; destroy removes it from its parent and
     * sets it to null.
     */
    var adContent: ViewGroup? = null
    var onAdClosed: (() -> Unit)? = null
    var onDestroyView: (() -> Unit)? = null
    var requestToken: Long = 0
    var isWhiteBg: Boolean = false
    /**
     * True from a request until the load settles or destroy runs; only this class can set it.
     */
    var isLoading: Boolean = false
        private set
    /**
     * Listeners for the next settle only; each one runs once and is then removed.
     */
    private val settleListeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * Paints each direct child white, and only when isWhiteBg is set.
     */
    private fun applyWhiteBg() {
        if (!isWhiteBg) return
        val container = adContent ?: return
        for (i in 0 until container.childCount) {
            container.getChildAt(i).setBackgroundColor(Color.WHITE)
        }
    }

    fun loadNativeAd(act: Activity, content: ViewGroup?) {
        adContent = content
        val info = nativeLoader?.checkAdStatus()
        // An existing loader that reports not ready is treated as a failure, not reloaded: it
        // settles false and tears down, and destroy clears the loader so the next call requests
        // again.
        if (nativeLoader != null && info != null && !info.isReady) {
            YbAppTool.log("YbAdNative", "Native广告状态检查失败: 广告未就绪或已失效")
            nativeLoader = null
            isLoading = false
            notifySettled(false)
            destroy()
            return
        }
        // A ready loader is shown directly, with no new request.
        if (nativeLoader != null) {
            showAd(act)
            return
        }
        requestNativeAd(act)
    }

    private fun requestNativeAd(activity: Activity) {
        // The listener captures the activity from the call that created the loader; later requests
        // reuse it.
        if (nativeLoader == null) {
            nativeLoader = ATNative(activity, YbAdTopOnConfig.toponNativePlacementID, object : ATNativeNetworkListener {
                override fun onNativeAdLoaded() {
                    showAd(activity)
                }

                override fun onNativeAdLoadFail(error: AdError) {
                    YbAppTool.log("YbAdNative", "onNativeAdLoadFail: $error")
                    isLoading = false
                    notifySettled(false)
                    destroy()
                }
            })
        }
        isLoading = true
        val container = adContent
        // An unmeasured or missing container falls back to the screen width and height 0. For
        // example, a 0 x 0 container on a 1080-pixel screen gives 1080 x 0.
        val width = if (container != null && container.width > 0) container.width else DisplayUtils.getScreenWidth(activity).toInt()
        val height = if (container != null && container.height > 0) container.height else 0
        val config = mutableMapOf<String, Any>(
            "key_width" to width,
            "key_height" to height,
            "tt_image_height" to 0,
            "gdtad_height" to -2
        )
        nativeLoader?.setLocalExtra(config)
        nativeLoader?.makeAdRequest()
    }

    private fun showAd(activity: Activity) {
        val loader = nativeLoader
        if (loader == null) {
            YbAppTool.log("YbAdNative", "Native广告展示失败: 广告对象为空")
            return
        }
        // A null or not-ready status ends the load with a false settle and teardown.
        val status = loader.checkAdStatus()
        if (status == null || !status.isReady) {
            YbAppTool.log("YbAdNative", "Native广告展示失败: 广告状态不可用")
            isLoading = false
            notifySettled(false)
            destroy()
            return
        }
        val freshNativeAd = loader.nativeAd
        if (freshNativeAd == null) {
            YbAppTool.log("YbAdNative", "Native广告展示失败: 未获取到广告对象")
            isLoading = false
            notifySettled(false)
            destroy()
            return
        }
        // The previous ad is destroyed first, so only one ad is bound at a time.
        nativeAd?.destory()
        nativeAd = freshNativeAd
        freshNativeAd.setDislikeCallbackListener(object : ATNativeDislikeListener() {
            // User close runs onAdClosed, then destroy, which also runs onDestroyView.
            override fun onAdCloseButtonClick(adView: ATNativeAdView, entity: ATAdInfo) {
                onAdClosed?.invoke()
                destroy()
            }
        })
        freshNativeAd.setNativeEventListener(object : ATNativeEventListener {
            override fun onAdImpressed(view: ATNativeAdView?, entity: ATAdInfo?) {}

            override fun onAdClicked(view: ATNativeAdView?, entity: ATAdInfo?) {}

            override fun onAdVideoStart(view: ATNativeAdView?) {}

            override fun onAdVideoEnd(view: ATNativeAdView?) {}

            override fun onAdVideoProgress(view: ATNativeAdView?, progress: Int) {}
        })
        val adView = adContent as? ATNativeAdView
        if (adView == null) {
            YbAppTool.log("YbAdNative", "Native广告展示失败: 广告容器不是ATNativeAdView")
            isLoading = false
            notifySettled(false)
            destroy()
            return
        }
        // Express ads settle only inside the posted task, after rendering has added a child to
        // measure.
        if (freshNativeAd.isNativeExpress) {
            freshNativeAd.renderAdContainer(adView, null)
            adView.post {
                val firstChild = adView.getChildAt(0)
                if (firstChild != null) {
                    if (isWhiteBg) {
                        firstChild.setBackgroundColor(Color.WHITE)
                    }
                    // Exact container width with unspecified height gives the content's natural
                    // height. For example, a child 600 pixels tall on a 1080-wide container sets
                    // the container height to 600.
                    firstChild.measure(
                        View.MeasureSpec.makeMeasureSpec(adView.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    val h = firstChild.measuredHeight
                    adView.layoutParams = adView.layoutParams.apply { height = h }
                    adView.visibility = View.VISIBLE
                    isLoading = false
                    notifySettled(true)
                } else {
                    YbAppTool.log("YbAdNative", "Native广告渲染失败: 广告容器没有渲染内容")
                    isLoading = false
                    notifySettled(false)
                    destroy()
                }
            }
        }
        // prepare runs for express and self-rendered ads alike.
        freshNativeAd.prepare(adView, null)
        applyWhiteBg()
        // Repeats the white fill after queued work on the view's thread, so children present by
        // then are painted too.
        adView.post { applyWhiteBg() }
        adView.bringToFront()
        // Self-rendered ads settle true at once, since no posted measuring is needed.
        if (!freshNativeAd.isNativeExpress) {
            isLoading = false
            notifySettled(true)
        }
    }

    fun addOnLoadSettledListener(listener: (Boolean) -> Unit) {
        settleListeners.add(listener)
    }

    /**
     * Copying and clearing before invoking means a listener added during a callback waits for the
     * next settle.
     */
    private fun notifySettled(success: Boolean) {
        if (settleListeners.isEmpty()) return
        val listeners = settleListeners.toList()
        settleListeners.clear()
        listeners.forEach { it(success) }
    }

    /**
     * Can be called repeatedly: the nulls stop work from being repeated, and settle listeners are
     * kept.
     */
    fun destroy() {
        nativeAd?.destory()
        nativeAd = null
        nativeLoader = null
        isLoading = false
        val container = adContent
        val parent = container?.parent as? ViewGroup
        if (parent != null) {
            // The spacer is looked up by tag in the parent's subtree and removed before the
            // container.
            val spacer = parent.findViewWithTag<View>("yb_native_ad_spacer")
            if (spacer != null) {
                parent.removeView(spacer)
            }
        }
        if (parent != null) {
            parent.removeView(container)
        }
        // Runs while the fields are still set, before the container reference and callbacks are
        // cleared.
        onDestroyView?.invoke()
        adContent = null
        onAdClosed = null
        onDestroyView = null
    }
}

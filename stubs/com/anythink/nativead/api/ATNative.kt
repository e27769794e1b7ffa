// Stand-in for the TopOn/AnyThink ad SDK (com.anythink), an ad service that is not served here:
// native ads that are blank express views with a close button.
package com.anythink.nativead.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdStatusInfo
import com.anythink.core.api.AdError

interface ATNativeNetworkListener {
    fun onNativeAdLoaded()
    fun onNativeAdLoadFail(error: AdError)
}

interface ATNativeEventListener {
    fun onAdImpressed(view: ATNativeAdView?, entity: ATAdInfo?)
    fun onAdClicked(view: ATNativeAdView?, entity: ATAdInfo?)
    fun onAdVideoStart(view: ATNativeAdView?)
    fun onAdVideoEnd(view: ATNativeAdView?)
    fun onAdVideoProgress(view: ATNativeAdView?, progress: Int)
}

abstract class ATNativeDislikeListener {
    abstract fun onAdCloseButtonClick(adView: ATNativeAdView, entity: ATAdInfo)
}

class ATNativeAdView(context: Context) : FrameLayout(context)

class ATNative(private val context: Context, private val placementId: String, private val listener: ATNativeNetworkListener) {
    private var loaded: NativeAd? = null
    var localExtra: Map<String, Any>? = null
        private set

    fun setLocalExtra(extra: Map<String, Any>) {
        localExtra = extra
    }

    fun makeAdRequest() {
        // The request completes on the next main-looper turn and fails only for an empty placement
        // id, unlike the real SDK, which fetches the ad over the network and can fail for other
        // reasons.
        Handler(Looper.getMainLooper()).post {
            if (placementId.isEmpty()) {
                listener.onNativeAdLoadFail(AdError("-1", "placement id is empty"))
            } else {
                loaded = NativeAd(context, ATAdInfo(placementId))
                listener.onNativeAdLoaded()
            }
        }
    }

    fun checkAdStatus() = ATAdStatusInfo(false, loaded != null)

    /** Hands the loaded ad out once. */
    val nativeAd: NativeAd?
        get() = loaded.also { loaded = null }
}

class NativeAd(private val context: Context, private val info: ATAdInfo) {
    val isNativeExpress = true
    private var dislikeListener: ATNativeDislikeListener? = null
    private var eventListener: ATNativeEventListener? = null
    private var adView: View? = null

    fun setDislikeCallbackListener(listener: ATNativeDislikeListener) {
        dislikeListener = listener
    }

    fun setNativeEventListener(listener: ATNativeEventListener) {
        eventListener = listener
    }

    fun renderAdContainer(container: ATNativeAdView, view: View?) {
        val close = Button(context).apply {
            text = "关闭"
            setOnClickListener { dislikeListener?.onAdCloseButtonClick(container, info) }
        }
        adView = FrameLayout(context).apply { addView(close) }
        container.addView(adView)
    }

    fun prepare(container: ATNativeAdView, prepareInfo: Any?) {
        eventListener?.onAdImpressed(container, info)
    }

    fun destory() {
        (adView?.parent as? ViewGroup)?.removeView(adView)
        adView = null
    }
}

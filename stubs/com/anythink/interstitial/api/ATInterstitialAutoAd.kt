// Stand-in for the TopOn/AnyThink ad SDK (com.anythink), an ad service that is not served here:
// auto-loaded interstitials that are blank full-screen dialogs.
package com.anythink.interstitial.api

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdStatusInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.core.api.AdError

interface ATInterstitialAutoLoadListener {
    fun onInterstitialAutoLoaded(placementId: String?)
    fun onInterstitialAutoLoadFail(placementId: String?, adError: AdError?)
}

abstract class ATInterstitialAutoEventListener {
    abstract fun onInterstitialAdClicked(entity: ATAdInfo)
    abstract fun onInterstitialAdClose(entity: ATAdInfo)
    abstract fun onInterstitialAdShow(entity: ATAdInfo)
    abstract fun onInterstitialAdVideoEnd(entity: ATAdInfo)
    abstract fun onInterstitialAdVideoError(error: AdError)
    abstract fun onInterstitialAdVideoStart(entity: ATAdInfo)
}

object ATInterstitialAutoAd {
    /** Placements given to init: false while loading, true once ready. */
    private val ready = HashMap<String, Boolean>()
    val localExtras = HashMap<String, Map<String, Any>>()
    val scenarios = HashMap<String, String>()
    private var loadListener: ATInterstitialAutoLoadListener? = null
    private val handler = Handler(Looper.getMainLooper())

    fun init(context: Context, placementIds: Array<String>, listener: ATInterstitialAutoLoadListener) {
        loadListener = listener
        placementIds.filter { it.isNotEmpty() }.forEach { load(it) }
    }

    private fun load(placementId: String) {
        ready[placementId] = false
        // Every load succeeds on the next main-looper turn with no request made, so
        // onInterstitialAutoLoadFail is never called, unlike the real SDK, which fetches ads over
        // the network and can fail.
        handler.post {
            ready[placementId] = true
            loadListener?.onInterstitialAutoLoaded(placementId)
        }
    }

    fun setLocalExtra(placementId: String, extra: Map<String, Any>) {
        localExtras[placementId] = extra
    }

    fun entryAdScenario(placementId: String, scenarioId: String) {
        scenarios[placementId] = scenarioId
    }

    fun isAdReady(placementId: String) = ready[placementId] == true

    fun checkAdStatus(placementId: String) = ATAdStatusInfo(ready[placementId] == false, isAdReady(placementId))

    fun show(activity: Activity, placementId: String, config: ATShowConfig, listener: ATInterstitialAutoEventListener) {
        if (!isAdReady(placementId)) return
        ready[placementId] = false
        val info = ATAdInfo(placementId)
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val close = Button(activity).apply {
            text = "关闭"
            setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(FrameLayout(activity).apply { addView(close, FrameLayout.LayoutParams(-2, -2, Gravity.END)) })
        dialog.setOnDismissListener {
            listener.onInterstitialAdClose(info)
            load(placementId)
        }
        dialog.show()
        listener.onInterstitialAdShow(info)
    }
}

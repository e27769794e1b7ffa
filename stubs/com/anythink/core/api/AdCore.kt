// Stand-in for the TopOn/AnyThink ad SDK (com.anythink), an ad service that is not served here:
// only the members that the ad managers call, serving blank test ads.
package com.anythink.core.api

data class ATAdInfo(val placementId: String)

data class AdError(val code: String, val desc: String)

class ATAdStatusInfo(val isLoading: Boolean, val isReady: Boolean)

class ATShowConfig private constructor(val scenarioId: String?) {
    class Builder {
        private var scenarioId: String? = null

        fun scenarioId(scenarioId: String) = apply { this.scenarioId = scenarioId }
        fun build() = ATShowConfig(scenarioId)
    }
}

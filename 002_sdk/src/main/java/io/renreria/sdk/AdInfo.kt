/*
 * Carries the details of one loaded or shown ad: its format, the session and waterfall ids, the
 * network id, the ad tag and the ad object itself. Other SDK code fills it through the internal
 * setters, while outside readers see read-only properties. Readers can also pull revenue figures
 * from the ad when it implements BIDRevenueAdapterProtocol.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDRevenueAdapterProtocol

class AdInfo(
    val adFormat: AdFormat?
) {
    var showSessionId: String? = null
        private set

    internal var ad: Any? = null
        private set

    /**
     * Stays 0 until setNetworkId is called.
     */
    var networkId: Int = 0
        private set

    var loadSessionId: String? = null
        private set

    var adTag: String? = null
        private set

    var waterfallId: String? = null
        private set

    /**
     * Uses ==, which for AdFormat is reference identity, so only the companion instance matches,
     * not a newly built AdFormat("interstitial").
     */
    fun isInterstitial() : Boolean {
        return adFormat == AdFormat.interstitial
    }

    fun isRewarded() : Boolean {
        return adFormat == AdFormat.rewarded
    }

    fun isBanner320x50() : Boolean {
        return adFormat == AdFormat.banner_320x50
    }

    fun isBanner300x250() : Boolean {
        return adFormat == AdFormat.banner_300x250
    }

    /**
     * Null unless ad implements BIDRevenueAdapterProtocol with tracking params whose "revenue"
     * entry is numeric, a Double or a numeric String. For example, "0.0125" gives 0.0125.
     */
    fun getRevenue(): Double? {
        if (this.ad is BIDRevenueAdapterProtocol && (this.ad as BIDRevenueAdapterProtocol).trackingParams() != null) {
            return (((this.ad as BIDRevenueAdapterProtocol).trackingParams()?.get("revenue"))?.toString())?.toDoubleOrNull()
        } else
            return null
    }

    /**
     * Returns the "revenuePrecision" entry only when it is a String; a value of any other type
     * gives null.
     */
    fun getRevenuePrecision(): String? {
        if (this.ad is BIDRevenueAdapterProtocol && (this.ad as BIDRevenueAdapterProtocol).trackingParams() != null) {
            return ((this.ad as BIDRevenueAdapterProtocol).trackingParams()?.get("revenuePrecision")) as? String
        } else
            return null
    }

    internal fun setLoadSessionId(loadSessionId: String?) {
        this.loadSessionId = loadSessionId;
    }

    internal fun setAdTag(adTag: String?) {
        this.adTag = adTag;
    }

    internal fun setAd(ad: Any?) {
        this.ad = ad
    }

    internal fun setWaterfallId(waterfallId: String?) {
        this.waterfallId = waterfallId;
    }

    internal fun setNetworkId(networkId: Int) {
        this.networkId = networkId;
    }

    internal fun setShowSessionId(showSessionId: String?) {
        this.showSessionId = showSessionId;
    }

    companion object Factory {
        /**
         * Same as the constructor, but requires a non-null format.
         */
        fun create(adFormat: AdFormat) : AdInfo {
            return AdInfo(adFormat)
        }
    }

}

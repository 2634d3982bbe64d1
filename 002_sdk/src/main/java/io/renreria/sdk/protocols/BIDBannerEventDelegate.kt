package io.renreria.sdk.protocols

import android.view.View
import io.renreria.sdk.AdInfo

/**
 * Events a banner reports to the app. adInfo may be null in every callback, and
 * viewForDisplayBanner may return no view.
 */
interface BIDBannerEventDelegate {

    /**
     * Returns view which banner should be loaded
     */
    fun viewForDisplayBanner(): View?

    /**
     * Called the after successful placement loading
     * banner from some adapter.
     * @param banner an adapter that successfully loads a banner
     */
    fun bannerDidLoad(banner: BIDBannerAdapterProtocol, adInfo: AdInfo?)

    /**
     * Called after displaying banner ad in its view.
     * @param banner an adapter that displays a banner
     */
    fun bannerDidDisplayAd(banner: BIDBannerAdapterProtocol, adInfo: AdInfo?)

    /**
     * Called if the user has click on ad.
     * @param banner an adapter that has click event
     */
    fun bannerDidClickAd(banner: BIDBannerAdapterProtocol, adInfo: AdInfo?)

    /**
     * Called if it was not possible to display ad from input
     * @param banner an adapter that display failed
     * @param error ad failed error
     */
    fun bannerDidFailToDisplayAd(banner: BIDBannerAdapterProtocol, adInfo: AdInfo?, error: Error)


}

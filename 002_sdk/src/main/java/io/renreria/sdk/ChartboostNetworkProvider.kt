/*
 * Supplies Chartboost adapters by naming one adapter class per request type and passing it, with
 * the SDK name, to the matching load helper of NetworkSdkFactory. Delegates and placement ids go
 * through unchanged, appKey and bidPrice are replaced by null, and interstitial and rewarded ads
 * use separate classes. AdapterBidRegistry has no case that names a Chartboost class, so these
 * adapters get no bid function from it.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

internal class ChartboostNetworkProvider :  NetworkSdkFactory() {

    override fun createNetworkAdapter(
        delegate: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        extraId: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appKey is not used, but extraId is forwarded with appId. BigoAds passes null for
        // both.
        val adapterClassName = "io.renreria.networks.chartboost.BIDChartboostSDK"
        // Every create method here passes the same sdkName alongside its own class name.
        val sdkName = "Chartboost"

        return super.loadNetworkAdapter(
            delegate,
            appId,
            null,
            extraId,
            adapterClassName,
            sdkName
        )
    }

    override fun createInterstitialAdapter(
        delegate: BIDFullscreenAdapterProtocol?,
        placementId: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // Separate interstitial and rewarded classes mean the format is fixed by which create
        // method runs, not by a flag.
        val adapterClassName = "io.renreria.networks.chartboost.BIDChartboostInterstitial"
        val sdkName = "Chartboost"

        return super.loadInterstitialAdapter(
            delegate,
            placementId,
            adapterClassName,
            sdkName
        )
    }

    override fun createRewardedAdapter(
        delegate: BIDFullscreenAdapterProtocol?,
        placementId: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // Same loading path as the interstitial method, differing only in the class name and the
        // rewarded loader used.
        val adapterClassName = "io.renreria.networks.chartboost.BIDChartboostRewarded"
        val sdkName = "Chartboost"

        return super.loadRewardedAdapter(
            delegate,
            placementId,
            adapterClassName,
            sdkName
        )
    }

    override fun createBannerAdapter(
        delegate: BIDBannerAdapterProtocol?,
        placementId: String?,
        format: AdFormat,
        bidPrice: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // bidPrice is not used; null is passed in its place.
        val adapterClassName = "io.renreria.networks.chartboost.BIDChartboostBanner"
        val sdkName = "Chartboost"

        return super.loadBannerAdapter(
            delegate,
            placementId,
            format,
            null,
            adapterClassName,
            sdkName
        )
    }

}

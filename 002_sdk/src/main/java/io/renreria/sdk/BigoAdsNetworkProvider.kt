/*
 * Supplies BigoAds adapters by fixing an adapter class name and SDK name for each kind of request
 * and handing the work to the matching load helper inherited from NetworkSdkFactory. The caller's
 * delegate and placement id pass straight through; only the network setup and banner calls drop
 * some of their arguments. Interstitial and rewarded ads get separate classes, each with its own
 * create method.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

internal class BigoAdsNetworkProvider : NetworkSdkFactory() {

    override fun createNetworkAdapter(
        delegate: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        extraId: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appKey and extraId are not used. Only appId goes on, with null passed in their
        // places.
        val adapterClassName = "io.renreria.networks.bigoads.BIDBigoAdsSDK"
        // The same sdkName string goes with every BigoAds adapter class passed to the loaders.
        val sdkName = "BigoAds"

        return super.loadNetworkAdapter(
            delegate,
            appId,
            null,
            null,
            adapterClassName,
            sdkName
        )
    }

    override fun createInterstitialAdapter(
        delegate: BIDFullscreenAdapterProtocol?,
        placementId: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // AdapterBidRegistry looks up a bid function on this same class under uid 13, so one class
        // serves both bidding and ad loading.
        val adapterClassName = "io.renreria.networks.bigoads.BIDBigoAdsInterstitial"
        val sdkName = "BigoAds"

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
        // Also named by AdapterBidRegistry for the rewarded bid function of uid 13.
        val adapterClassName = "io.renreria.networks.bigoads.BIDBigoAdsRewarded"
        val sdkName = "BigoAds"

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
        val adapterClassName = "io.renreria.networks.bigoads.BIDBigoAdsBanner"
        val sdkName = "BigoAds"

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

/*
 * Maps each IronSource ad kind (network setup, interstitial, rewarded and banner) to a fully
 * qualified adapter class name, then passes it with the caller's delegate and placement to the
 * matching load function. Interstitial and rewarded ads use separate adapter classes, and each
 * method returns the loader's result unchanged, null included.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * None of the overrides keep any state, so an instance only supplies class names and forwards its
 * arguments.
 */
internal class IronSourceNetworkAdapter : NetworkSdkFactory() {

    /**
     * `appKey` and `extra` are accepted but not passed to the loader.
     */
    override fun createNetworkAdapter(delegate: BIDNetworkAdapterProtocol?, placementID: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            protocol = delegate,
            appId = placementID,
            cl = "io.renreria.networks.ironsource.BIDIronSourceSDK",
            sdkName = "IronSource"
        )

    /**
     * The placement ID is forwarded as given, without any check, and no bid price is taken.
     */
    override fun createInterstitialAdapter(delegate: BIDFullscreenAdapterProtocol?, placementID: String?): BIDFullscreenAdapterDelegateProtocol? =
        loadInterstitialAdapter(
            protocol = delegate,
            placementId = placementID,
            cl = "io.renreria.networks.ironsource.BIDIronSourceInterstitial",
            sdkName = "IronSource"
        )

    /**
     * Differs from the interstitial case only in the class name it asks the rewarded loader for.
     */
    override fun createRewardedAdapter(delegate: BIDFullscreenAdapterProtocol?, placementID: String?): BIDFullscreenAdapterDelegateProtocol? =
        loadRewardedAdapter(
            protocol = delegate,
            placementId = placementID,
            cl = "io.renreria.networks.ironsource.BIDIronSourceRewarded",
            sdkName = "IronSource"
        )

    /**
     * `bidPrice` is not forwarded, and no banner peculiarity is passed.
     */
    override fun createBannerAdapter(delegate: BIDBannerAdapterProtocol?, placementID: String?, size: AdFormat, bidPrice: Double?): BIDBannerAdapterDelegateProtocol? =
        loadBannerAdapter(
            protocol = delegate,
            placementId = placementID,
            format = size,
            bidPrice = null,
            cl = "io.renreria.networks.ironsource.BIDIronSourceBanner",
            sdkName = "IronSource"
        )
}

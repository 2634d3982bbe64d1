/*
 * Maps each Facebook ad kind (network setup, interstitial, rewarded and banner) to a fully
 * qualified adapter class name, then hands that name, the caller's delegate and the placement to
 * the matching load function. Interstitial and rewarded ads get separate adapter classes rather
 * than one fullscreen adapter that is told whether the ad is rewarded.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Each override is a single expression, so whatever the loader returns, including null, goes
 * straight back to the caller.
 */
internal class FacebookNetworkAdapter : NetworkSdkFactory() {

    /**
     * The placement ID is passed as the app ID, while `appKey` and `extra` are accepted but not
     * forwarded to the loader.
     */
    override fun createNetworkAdapter(delegate: BIDNetworkAdapterProtocol?, placementID: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            protocol = delegate,
            appId = placementID,
            cl = "io.renreria.networks.facebook.BIDFacebookSDK",
            sdkName = "Facebook"
        )

    /**
     * Takes no bid price, so only the delegate, the placement and the class name reach the loader.
     */
    override fun createInterstitialAdapter(delegate: BIDFullscreenAdapterProtocol?, placementID: String?): BIDFullscreenAdapterDelegateProtocol? =
        loadInterstitialAdapter(
            protocol = delegate,
            placementId = placementID,
            cl = "io.renreria.networks.facebook.BIDFacebookInterstitial",
            sdkName = "FaceBook"
        )

    override fun createRewardedAdapter(delegate: BIDFullscreenAdapterProtocol?, placementID: String?): BIDFullscreenAdapterDelegateProtocol? =
        loadRewardedAdapter(
            protocol = delegate,
            placementId = placementID,
            cl = "io.renreria.networks.facebook.BIDFacebookRewarded",
            sdkName = "Facebook"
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
            cl = "io.renreria.networks.facebook.BIDFacebookBanner",
            sdkName = "Facebook",
        )
}

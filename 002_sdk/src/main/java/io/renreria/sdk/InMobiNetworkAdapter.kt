package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Maps each ad kind to an InMobi adapter class name. One fullscreen adapter, told whether the ad
 * is rewarded, covers fullscreen formats here instead of separate interstitial and rewarded classes.
 */
internal class InMobiNetworkAdapter : NetworkSdkFactory() {

    override fun createNetworkAdapter(delegate: BIDNetworkAdapterProtocol?, placementID: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            protocol = delegate,
            appId = placementID,
            cl = "io.renreria.networks.inmobi.BIDInMobiSDK",
            sdkName = "InMobi"
        )

    /**
     * `bidPrice` is dropped; `isRewarded` is passed through unchanged.
     */
    override fun createFullscreenAdapter(delegate: BIDFullscreenAdapterProtocol?, placementID: String?, isRewarded: Boolean, bidPrice: Double?): BIDFullscreenAdapterDelegateProtocol? =
        loadFullscreenAdapter(
            protocol = delegate,
            placementId = placementID,
            isRewarded = isRewarded,
            cl = "io.renreria.networks.inmobi.BIDInMobiFullscreen",
            sdkName = "InMobi"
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
            cl = "io.renreria.networks.inmobi.BIDInMobiBanner",
            sdkName = "InMobi"
        )
}

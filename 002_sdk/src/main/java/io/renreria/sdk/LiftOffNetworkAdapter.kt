package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Maps each ad kind to a LiftOff adapter class name. One fullscreen adapter, told whether the ad
 * is rewarded, covers fullscreen formats here.
 */
internal class LiftOffNetworkAdapter : NetworkSdkFactory() {

    override fun createNetworkAdapter(delegate: BIDNetworkAdapterProtocol?, placementID: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            protocol = delegate,
            appId = placementID,
            cl = "io.renreria.networks.liftoff.BIDLiftoffSDK",
            sdkName = "LiftOff"
        )

    /**
     * `bidPrice` is dropped; `isRewarded` is passed through unchanged.
     */
    override fun createFullscreenAdapter(delegate: BIDFullscreenAdapterProtocol?, placementID: String?, isRewarded: Boolean, bidPrice: Double?): BIDFullscreenAdapterDelegateProtocol? =
        loadFullscreenAdapter(
            protocol = delegate,
            placementId = placementID,
            isRewarded = isRewarded,
            cl = "io.renreria.networks.liftoff.BIDLiftoffFullscreen",
            sdkName = "LiftOff"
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
            cl = "io.renreria.networks.liftoff.BIDLiftoffBanner",
            sdkName = "LiftOff"
        )
}

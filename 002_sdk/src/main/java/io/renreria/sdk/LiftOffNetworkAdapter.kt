package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Maps each ad kind to a LiftOff adapter class name. One fullscreen adapter, told whether the ad
 * is cached, covers fullscreen formats here.
 */
internal class LiftOffNetworkAdapter : NetworkSdkFactory() {

    override fun createNetworkAdapter(delegate: BIDNetworkAdapterProtocol?, placementID: String?, param: String?, paramSecond: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            protocol = delegate,
            appId = placementID,
            cl = "io.renreria.networks.liftoff.BIDLiftoffSDK",
            sdkName = "LiftOff"
        )

    /**
     * `index` is dropped; `isCached` is passed through unchanged.
     */
    override fun createFullscreenAdapter(delegate: BIDFullscreenAdapterProtocol?, placementID: String?, isCached: Boolean, index: Double?): BIDFullscreenAdapterDelegateProtocol? =
        loadFullscreenAdapter(
            protocol = delegate,
            placementId = placementID,
            isRewarded = isCached,
            cl = "io.renreria.networks.liftoff.BIDLiftoffFullscreen",
            sdkName = "LiftOff"
        )

    /**
     * `index` is not forwarded, and no banner peculiarity is passed.
     */
    override fun createBannerAdapter(delegate: BIDBannerAdapterProtocol?, placementID: String?, size: AdFormat, index: Double?): BIDBannerAdapterDelegateProtocol? =
        loadBannerAdapter(
            protocol = delegate,
            placementId = placementID,
            format = size,
            bidPrice = null,
            cl = "io.renreria.networks.liftoff.BIDLiftoffBanner",
            sdkName = "LiftOff"
        )
}

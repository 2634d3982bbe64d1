package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Builds Unity adapters by naming the class to load. Each create call forwards its arguments to
 * the matching base-class loader.
 */
class UnityAdapterFactory: NetworkSdkFactory() {
    override fun createNetworkAdapter(listener: BIDNetworkAdapterProtocol?, lineItemId: String?, appId: String?, appKey: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            listener = listener,
            lineItemId = lineItemId,
            className = "io.renreria.networks.unity.BIDUnitySDK",
            adNetworkName = "Applovin Max"
        )

    /**
     * Interstitial and rewarded share one class here. isRewarded is forwarded to tell them apart,
     * and priceFloor is not passed on.
     */
    override fun createFullscreenAdapter(delegate: BIDFullscreenAdapterProtocol?, lineItemId: String?, isRewarded: Boolean, priceFloor: Double?): BIDFullscreenAdapterDelegateProtocol? =
        loadFullscreenAdapter(
            delegate = delegate,
            lineItemId = lineItemId,
            isRewarded = isRewarded,
            className = "io.renreria.networks.unity.BIDUnityFullscreen",
            adNetworkName = "Applovin Max"
        )

    /**
     * A single banner class covers every size, chosen through format.
     */
    override fun createBannerAdapter(delegate: BIDBannerAdapterProtocol?, lineItemId: String?,
                                     format: AdFormat, priceFloor: Double?): BIDBannerAdapterDelegateProtocol? =
        loadBannerAdapter(
            delegate = delegate,
            lineItemId = lineItemId,
            adFormat = format,
            className = "io.renreria.networks.unity.BIDUnityBanner",
            adNetworkName = "Applovin Max"
        )
}

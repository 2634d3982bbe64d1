/*
 * Supplies Unity adapters by handing fixed class names, given as strings, to the loader helpers
 * inherited from NetworkSdkFactory, together with an SDK label. One class covers the network SDK,
 * one covers fullscreen ads and one covers banners.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class UnityAdapterFactory: NetworkSdkFactory() {
    /**
     * lineItemId is passed as appId; appKey and extra are not forwarded.
     */
    override fun createNetworkAdapter(listener: BIDNetworkAdapterProtocol?, lineItemId: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            protocol = listener,
            appId = lineItemId,
            cl = "io.renreria.networks.unity.BIDUnitySDK",
            sdkName = "Applovin Max"
        )

    /**
     * isRewarded is forwarded, so the single fullscreen class serves both rewarded and
     * non-rewarded ads; priceFloor is not passed on.
     */
    override fun createFullscreenAdapter(delegate: BIDFullscreenAdapterProtocol?, lineItemId: String?, isRewarded: Boolean, priceFloor: Double?): BIDFullscreenAdapterDelegateProtocol? =
        loadFullscreenAdapter(
            protocol = delegate,
            placementId = lineItemId,
            isRewarded = isRewarded,
            cl = "io.renreria.networks.unity.BIDUnityFullscreen",
            sdkName = "Applovin Max"
        )

    /**
     * format is forwarded to choose the banner size, while priceFloor is dropped.
     */
    override fun createBannerAdapter(delegate: BIDBannerAdapterProtocol?, lineItemId: String?,
                                     format: AdFormat, priceFloor: Double?): BIDBannerAdapterDelegateProtocol? =
        loadBannerAdapter(
            protocol = delegate,
            placementId = lineItemId,
            format = format,
            cl = "io.renreria.networks.unity.BIDUnityBanner",
            sdkName = "Applovin Max"
        )
}

/*
 * Supplies Yandex adapters by handing fixed class names, given as strings, to the loader helpers
 * inherited from NetworkSdkFactory, each call labelled "Yandex". Unlike a single fullscreen entry
 * point, interstitial and rewarded ads each get their own override and their own adapter class.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class YandexAdapterFactory: NetworkSdkFactory() {
    /**
     * lineItemId becomes appId for loading the network SDK; appKey and extra are ignored.
     */
    override fun createNetworkAdapter(listener: BIDNetworkAdapterProtocol?, lineItemId: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            protocol = listener,
            appId = lineItemId,
            cl = "io.renreria.networks.yandex.BIDYandexSDK",
            sdkName = "Yandex"
        )

    /**
     * Interstitials load through loadInterstitialAdapter with the line item as placement id.
     */
    override fun createInterstitialAdapter(delegate: BIDFullscreenAdapterProtocol?, lineItemId: String?): BIDFullscreenAdapterDelegateProtocol? =
        loadInterstitialAdapter(
            protocol = delegate,
            placementId = lineItemId,
            cl = "io.renreria.networks.yandex.BIDYandexInterstitial",
            sdkName ="Yandex"
        )

    /**
     * Rewarded ads use a separate class and loader, so no isRewarded flag is needed here.
     */
    override fun createRewardedAdapter(delegate: BIDFullscreenAdapterProtocol?, lineItemId: String?): BIDFullscreenAdapterDelegateProtocol? =
        loadRewardedAdapter(
            protocol = delegate,
            placementId = lineItemId,
            cl = "io.renreria.networks.yandex.BIDYandexRewarded",
            sdkName = "Yandex"
        )

    /**
     * The banner format is forwarded to the loader; priceFloor is accepted but not used.
     */
    override fun createBannerAdapter(delegate: BIDBannerAdapterProtocol?, lineItemId: String?,
                                     format: AdFormat, priceFloor: Double?): BIDBannerAdapterDelegateProtocol? =
        loadBannerAdapter(
            protocol = delegate,
            placementId = lineItemId,
            format = format,
            cl = "io.renreria.networks.yandex.BIDYandexBanner",
            sdkName = "Yandex"
        )
}

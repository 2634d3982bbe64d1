package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Unlike UnityAdapterFactory, this factory loads separate interstitial and rewarded classes
 * instead of one fullscreen class with a flag.
 */
class YandexAdapterFactory: NetworkSdkFactory() {
    override fun createNetworkAdapter(listener: BIDNetworkAdapterProtocol?, lineItemId: String?, appId: String?, appKey: String?): BIDNetworkAdapterDelegateProtocol? =
        loadNetworkAdapter(
            listener = listener,
            lineItemId = lineItemId,
            className = "io.renreria.networks.yandex.BIDYandexSDK",
            adNetworkName = "Yandex"
        )

    /**
     * No rewarded flag exists on this path. The class name alone fixes the format.
     */
    override fun createInterstitialAdapter(delegate: BIDFullscreenAdapterProtocol?, lineItemId: String?): BIDFullscreenAdapterDelegateProtocol? =
        loadInterstitialAdapter(
            delegate = delegate,
            lineItemId = lineItemId,
            className = "io.renreria.networks.yandex.BIDYandexInterstitial",
            adNetworkName ="Yandex"
        )

    /**
     * Rewarded ads get their own class, BIDYandexRewarded.
     */
    override fun createRewardedAdapter(delegate: BIDFullscreenAdapterProtocol?, lineItemId: String?): BIDFullscreenAdapterDelegateProtocol? =
        loadRewardedAdapter(
            delegate = delegate,
            lineItemId = lineItemId,
            className = "io.renreria.networks.yandex.BIDYandexRewarded",
            adNetworkName = "Yandex"
        )

    /**
     * format is forwarded as adFormat, so one banner class serves every size. priceFloor is not
     * passed on.
     */
    override fun createBannerAdapter(delegate: BIDBannerAdapterProtocol?, lineItemId: String?,
                                     format: AdFormat, priceFloor: Double?): BIDBannerAdapterDelegateProtocol? =
        loadBannerAdapter(
            delegate = delegate,
            lineItemId = lineItemId,
            adFormat = format,
            className = "io.renreria.networks.yandex.BIDYandexBanner",
            adNetworkName = "Yandex"
        )
}

/*
 * Maps each request kind to a class in the mytarget adapter package and lets the base helpers
 * construct it. A request the network cannot serve, because the class or constructor is missing,
 * comes back as null and is logged under the "MyTarget" label. Fullscreen requests go through the
 * inherited createFullscreenAdapter, which calls createRewardedAdapter or
 * createInterstitialAdapter below.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

/**
 * Loads the MyTarget adapters from io.renreria.networks.mytarget. createFactory returns this for id
 * 11.
 */
class MyTargetNetworkSdkFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? {
        // The caller's appKey and extra are replaced by null, so the SDK class is constructed with
        // (protocol, appId, null).
        return super.loadNetworkAdapter(protocol, appId, null, null, "io.renreria.networks.mytarget.BIDMyTargetSDK", "MyTarget")
    }

    override fun createInterstitialAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadInterstitialAdapter(protocol, placementId,"io.renreria.networks.mytarget.BIDMyTargetInterstitial", "MyTarget")
    }

    override fun createRewardedAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        // The rewarded class must declare a public constructor of (BIDFullscreenAdapterProtocol,
        // String, boolean). It receives true for the boolean.
        return super.loadRewardedAdapter(protocol, placementId,"io.renreria.networks.mytarget.BIDMyTargetRewarded", "MyTarget")
    }

    override fun createBannerAdapter(protocol: BIDBannerAdapterProtocol?, placementId: String?, format: AdFormat, bidPrice: Double?): BIDBannerAdapterDelegateProtocol? {
        // bidPrice is not used. For example, a banner request priced 2.0 still calls the
        // (protocol, placementId, format) constructor.
        return super.loadBannerAdapter(protocol, placementId,format, null, "io.renreria.networks.mytarget.BIDMyTargetBanner", "MyTarget")
    }
}

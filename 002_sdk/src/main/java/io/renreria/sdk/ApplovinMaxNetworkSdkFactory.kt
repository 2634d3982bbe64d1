/*
 * Supplies adapters for id 2 of createFactory. It looks up classes by name in
 * io.renreria.networks.applovinmax through the shared reflective helpers, and every failure there
 * comes back as null. Interstitial and rewarded requests arrive through the inherited
 * createFullscreenAdapter, which picks one of the two overrides below.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class ApplovinMaxNetworkSdkFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? {
        // Only protocol and appId reach the adapter. With appKey null the helper uses the
        // three-parameter constructor, and extra is always null.
        return super.loadNetworkAdapter(protocol, appId, null, null, "io.renreria.networks.applovinmax.BIDApplovinMaxSDK", "Applovin Max")
    }

    override fun createInterstitialAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadInterstitialAdapter(protocol, placementId,"io.renreria.networks.applovinmax.BIDApplovinMaxInterstitial", "Applovin Max")
    }

    override fun createRewardedAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        // loadRewardedAdapter always passes true as a primitive boolean third argument, so the
        // rewarded class needs that constructor shape.
        return super.loadRewardedAdapter(protocol, placementId,"io.renreria.networks.applovinmax.BIDApplovinMaxRewarded", "Applovin Max")
    }

    override fun createBannerAdapter(protocol: BIDBannerAdapterProtocol?, placementId: String?, format: AdFormat, bidPrice: Double?): BIDBannerAdapterDelegateProtocol? {
        // No price is passed even when bidPrice is set, so the three-parameter banner constructor
        // is the one looked up.
        return super.loadBannerAdapter(protocol, placementId,format, null, "io.renreria.networks.applovinmax.BIDApplovinMaxBanner", "Applovin Max")
    }
}

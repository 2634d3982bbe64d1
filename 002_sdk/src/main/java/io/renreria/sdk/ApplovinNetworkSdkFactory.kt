/*
 * Creates adapters for id 1 of createFactory by naming classes in io.renreria.networks.applovin.
 * NetworkSdkFactory instantiates them reflectively, and a missing class or constructor yields null
 * instead of an exception. The base createFullscreenAdapter dispatches to the interstitial and
 * rewarded overrides here.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class ApplovinNetworkSdkFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? {
        // appKey and extra from the caller are ignored. Passing null for appKey fixes the
        // constructor as (BIDNetworkAdapterProtocol, String, String), with a null extra.
        return super.loadNetworkAdapter(protocol, appId, null, null, "io.renreria.networks.applovin.BIDApplovinSDK", "Applovin")
    }

    override fun createInterstitialAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        // The interstitial class is built through a (protocol, placementId) constructor. A null
        // placementId is passed through as is.
        return super.loadInterstitialAdapter(protocol, placementId,"io.renreria.networks.applovin.BIDApplovinInterstitial", "Applovin")
    }

    override fun createRewardedAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadRewardedAdapter(protocol, placementId, "io.renreria.networks.applovin.BIDApplovinRewarded", "Applovin")
    }

    override fun createBannerAdapter(protocol: BIDBannerAdapterProtocol?, placementId: String?, format: AdFormat, bidPrice: Double?): BIDBannerAdapterDelegateProtocol? {
        // Passing null instead of bidPrice keeps the lookup on the constructor without a double
        // parameter.
        return super.loadBannerAdapter(protocol, placementId,format, null, "io.renreria.networks.applovin.BIDApplovinBanner", "Applovin")
    }
}

/*
 * Builds the ad adapters for the factory that createFactory returns for id 7. Each override passes
 * a fully qualified class name under io.renreria.networks.admob and the label "Admob" to a
 * NetworkSdkFactory load helper. That helper returns null when the class or its constructor is
 * missing. createFullscreenAdapter is inherited, so it reaches the interstitial or rewarded
 * override here by isRewarded.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class AdmobNetworkSdkFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? {
        // appKey and extra are not forwarded. The null appKey makes loadNetworkAdapter request the
        // (protocol, appId, extra) constructor, with extra passed as null.
        return super.loadNetworkAdapter(protocol, appId, null, null,"io.renreria.networks.admob.BIDAdmobSDK", "Admob")
    }

    override fun createInterstitialAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadInterstitialAdapter(protocol, placementId,"io.renreria.networks.admob.BIDAdmobInterstitial", "Admob")
    }

    override fun createRewardedAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        return super.loadRewardedAdapter(protocol, placementId,"io.renreria.networks.admob.BIDAdmobRewarded", "Admob")
    }

    override fun createBannerAdapter(protocol: BIDBannerAdapterProtocol?, placementId: String?, format: AdFormat, bidPrice: Double?): BIDBannerAdapterDelegateProtocol? {
        // bidPrice is dropped here, so the banner class must offer a public (protocol,
        // placementId, AdFormat) constructor.
        return super.loadBannerAdapter(protocol, placementId,format, null, "io.renreria.networks.admob.BIDAdmobBanner", "Admob")
    }
}

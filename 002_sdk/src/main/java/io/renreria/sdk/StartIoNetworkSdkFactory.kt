/*
 * Builds adapters for id 8 of createFactory. It overrides createFullscreenAdapter directly,
 * loading one class under io.renreria.networks.startIo for both interstitial and rewarded
 * requests. createInterstitialAdapter and createRewardedAdapter are not overridden, so calling
 * them gives the base null.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class StartIoNetworkSdkFactory : NetworkSdkFactory() {
    override fun createNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? {
        // Unlike the other factories shown, this one forwards extra. The null appKey still selects
        // the (protocol, appId, extra) constructor.
        return super.loadNetworkAdapter(protocol, appId, null, extra, "io.renreria.networks.startIo.BIDStartIoSDK", "StartIo")
    }

    override fun createFullscreenAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?, isRewarded: Boolean, bidPrice: Double?): BIDFullscreenAdapterDelegateProtocol? {
        // A null bidPrice becomes 0.0, so the constructor with a trailing double is always
        // requested. For example, an unpriced rewarded request passes true and 0.0.
        return super.loadFullscreenAdapter(protocol, placementId,isRewarded, bidPrice?: 0.0,"io.renreria.networks.startIo.BIDStartIoFullscreen", "StartIo")
    }

    override fun createBannerAdapter(protocol: BIDBannerAdapterProtocol?, placementId: String?, format: AdFormat, bidPrice: Double?): BIDBannerAdapterDelegateProtocol? {
        // Same defaulting as above: the banner class is always built with a double price, which is
        // 0.0 when none is given.
        return super.loadBannerAdapter(protocol, placementId,format, bidPrice?: 0.0, "io.renreria.networks.startIo.BIDStartIoBanner", "StartIo")
    }
}

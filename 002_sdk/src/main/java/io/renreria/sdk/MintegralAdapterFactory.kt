/*
 * Supplies Mintegral network, interstitial, rewarded and banner adapters to the mediation layer.
 * Each method hands fixed adapter class names and the "Mintegral" label to the matching loading
 * helper inherited from NetworkSdkFactory. The returned delegate may be null.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class MintegralAdapterFactory : NetworkSdkFactory() {

    override fun createNetworkAdapter(networkAdapterProtocol: BIDNetworkAdapterProtocol?, appId: String?, pubId: String?, appKey: String?): BIDNetworkAdapterDelegateProtocol? {

        // The pubId argument is replaced by null here, so the network loader receives only the
        // appId and appKey.
        return super.loadNetworkAdapter(networkAdapterProtocol, appId, null, appKey,
            "io.renreria.networks.mintegral.BIDMintegralSDK", "Mintegral");
    }

    override fun createInterstitialAdapter(interstitialAdapterProtocol: BIDFullscreenAdapterProtocol?, interstitialPlacementId: String?): BIDFullscreenAdapterDelegateProtocol? {

        return super.loadInterstitialAdapter(interstitialAdapterProtocol, interstitialPlacementId,
            "io.renreria.networks.mintegral.BIDMintegralInterstitial", "Mintegral");
    }

    override fun createRewardedAdapter(rewardedAdapterProtocol: BIDFullscreenAdapterProtocol?, rewardedPlacementId: String?): BIDFullscreenAdapterDelegateProtocol? {

        return super.loadRewardedAdapter(rewardedAdapterProtocol, rewardedPlacementId,
            "io.renreria.networks.mintegral.BIDMintegralRewarded", "Mintegral");
    }

    override fun createBannerAdapter(bannerAdapterProtocol: BIDBannerAdapterProtocol?, bannerPlacementId: String?, format: AdFormat, bannerPlacementFloor: Double?): BIDBannerAdapterDelegateProtocol? {

        // Null is passed where bannerPlacementFloor could go, so the caller's floor value is not
        // forwarded to the banner loader.
        return super.loadBannerAdapter(bannerAdapterProtocol, bannerPlacementId, format, null,
            "io.renreria.networks.mintegral.BIDMintegralBanner", "Mintegral");
    }
}

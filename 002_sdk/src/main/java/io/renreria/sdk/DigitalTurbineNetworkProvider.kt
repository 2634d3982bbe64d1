/*
 * Supplies DigitalTurbine adapters through NetworkSdkFactory's loaders, naming one class per
 * request type together with the SDK name. Unlike the BigoAds and Chartboost providers, it
 * overrides a single fullscreen method in which isReward picks interstitial or rewarded behaviour
 * within one adapter class. The network setup forwards only appId, and floor and bid prices are
 * replaced by null.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

internal class DigitalTurbineNetworkProvider : NetworkSdkFactory() {

    override fun createNetworkAdapter(
        delegate: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        extraId: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        // appKey and extraId are not used; only appId is forwarded.
        val adapterClassName = "io.renreria.networks.digitalturbine.BIDDigitalTurbineSDK"
        val sdkName = "DigitalTurbine"

        return super.loadNetworkAdapter(
            delegate,
            appId,
            null,
            null,
            adapterClassName,
            sdkName
        )
    }

    /**
     * adTag and isReward pass through unchanged, but floorPrice is dropped: null goes in its
     * place, so the loader never receives a floor.
     */
    override fun createFullscreenAdapter(
        delegate: BIDFullscreenAdapterProtocol?,
        adTag: String?,
        isReward: Boolean,
        floorPrice: Double?
    ): BIDFullscreenAdapterDelegateProtocol? {
        // One class covers both fullscreen formats; the isReward flag passed to the loader is what
        // separates them.
        val adapterClassName = "io.renreria.networks.digitalturbine.BIDDigitalTurbineFullscreen"
        val sdkName = "DigitalTurbine"

        return super.loadFullscreenAdapter(
            delegate,
            adTag,
            isReward,
            null,
            adapterClassName,
            sdkName
        )
    }

    override fun createBannerAdapter(
        delegate: BIDBannerAdapterProtocol?,
        placementId: String?,
        format: AdFormat,
        bidPrice: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        // bidPrice is not used; null is passed in its place.
        val adapterClassName = "io.renreria.networks.digitalturbine.BIDDigitalTurbineBanner"
        val sdkName = "DigitalTurbine"

        return super.loadBannerAdapter(
            delegate,
            placementId,
            format,
            null,
            adapterClassName,
            sdkName
        )
    }

}

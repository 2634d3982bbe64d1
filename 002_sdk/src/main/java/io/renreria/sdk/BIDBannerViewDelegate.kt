/*
 * Listener callbacks for a BannerView: load, display, display failure, click, and all networks
 * failing to display.
 */
package io.renreria.sdk

interface BIDBannerViewDelegate {
    fun adViewDidLoadAd(adView: BannerView, adInfo: AdInfo?)
    fun adViewDidDisplayAd(adView: BannerView, adInfo: AdInfo?)
    fun adViewDidFailToDisplayAd(adView: BannerView, adInfo: AdInfo?, errors: Error)
    fun adViewClicked(adView: BannerView, adInfo: AdInfo?)
    fun allNetworksFailedToDisplayAd(adView: BannerView)
}

/*
 * Wires the SDK into a single activity. onCreate sets the configuration and consent before
 * RenreriaAds.start, then creates the ad units. The load delegates show each fullscreen ad the
 * first time it loads. The delegates are inner classes so they can reach the activity's ad fields
 * and the shared log helper.
 */
package io.renreria.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDBannerViewDelegate
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDConsent
import io.renreria.sdk.BIDFullscreenLoadDelegate
import io.renreria.sdk.BIDInterstitialDelegate
import io.renreria.sdk.BIDRewardedDelegate
import io.renreria.sdk.BannerView
import io.renreria.sdk.Interstitial
import io.renreria.sdk.RenreriaAds
import io.renreria.sdk.Rewarded

/**
 * The host app's part: starts the SDK, sets consent, shows an interstitial and a rewarded ad once
 * each is loaded, and puts a 320x50 banner on screen. Every callback is logged.
 * The waterfall URL comes from the intent extra [EXTRA_WATERFALL_URL].
 */
class ExampleActivity : Activity() {

    // The SDK holds delegates weakly: the app keeps them.
    private val interstitialDelegate = FullscreenCallbacks("interstitial")
    private val rewardedDelegate = FullscreenCallbacks("rewarded")
    private val bannerDelegate = BannerCallbacks()

    lateinit var interstitial: Interstitial
    lateinit var rewarded: Rewarded
    lateinit var banner: BannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)

        val config = BIDConfiguration()
        // The extra is required: without it the !! throws here, before the SDK is started.
        config.setWaterfallCustomURL(intent.getStringExtra(EXTRA_WATERFALL_URL)!!)
        config.enableLogging()
        config.enableTestMode()
        // Consent is set before start, so the networks receive these values at init.
        BIDConsent.setGDPR(true)
        BIDConsent.setCCPA(false)
        RenreriaAds.start("example-pub-id", config, this)

        // The units are created after start; a unit created before start is also set up by it once
        // the start completes.
        interstitial = Interstitial(this).apply { setLoadDelegate(interstitialDelegate) }
        rewarded = Rewarded(this).apply { setLoadDelegate(rewardedDelegate) }

        banner = BannerView(this).banner(AdFormat.banner_320x50)
        banner.setBannerViewDelegate(bannerDelegate)
        banner.refreshAd()
        layout.addView(banner)
    }

    private fun log(message: String, adInfo: AdInfo?) {
        // A null adInfo prints null in every field, as the allFailed and reward callbacks produce.
        Log.i(TAG, "$message network=${adInfo?.networkId} revenue=${adInfo?.getRevenue()} (${adInfo?.getRevenuePrecision()})")
    }

    private inner class FullscreenCallbacks(val name: String) :
        BIDFullscreenLoadDelegate, BIDInterstitialDelegate, BIDRewardedDelegate {
        /**
         * Makes each delegate show its ad only on its first load; later loads are only logged.
         */
        private var shown = false

        override fun didLoad(adInfo: AdInfo?) {
            log("$name didLoad", adInfo)
            if (shown) return
            shown = true
            // Both fullscreen delegates share this class, so the name picks which unit to show.
            if (name == "rewarded") rewarded.showWithDelegate(this@ExampleActivity, this)
            else interstitial.showWithDelegate(this@ExampleActivity, this)
        }

        override fun didFailToLoad(adInfo: AdInfo?, error: Error) = log("$name didFailToLoad ${error.message}", adInfo)
        override fun didDisplayAd(adInfo: AdInfo?) = log("$name didDisplayAd", adInfo)
        override fun didClickAd(adInfo: AdInfo?) = log("$name didClickAd", adInfo)
        override fun didHideAd(adInfo: AdInfo?) = log("$name didHideAd", adInfo)
        override fun didFailToDisplayAd(adInfo: AdInfo?, error: Error) = log("$name didFailToDisplayAd ${error.message}", adInfo)
        override fun allNetworksDidFailToDisplayAd() = log("$name allNetworksDidFailToDisplayAd", null)
        override fun didRewardUser() = log("$name didRewardUser", null)
    }

    /**
     * Banner events are only logged; the banner needs no action from the app after refreshAd.
     */
    private inner class BannerCallbacks : BIDBannerViewDelegate {
        override fun adViewDidLoadAd(adView: BannerView, adInfo: AdInfo?) = log("banner adViewDidLoadAd", adInfo)
        override fun adViewDidDisplayAd(adView: BannerView, adInfo: AdInfo?) = log("banner adViewDidDisplayAd", adInfo)
        override fun adViewDidFailToDisplayAd(adView: BannerView, adInfo: AdInfo?, errors: Error) =
            log("banner adViewDidFailToDisplayAd ${errors.message}", adInfo)
        override fun adViewClicked(adView: BannerView, adInfo: AdInfo?) = log("banner adViewClicked", adInfo)
        override fun allNetworksFailedToDisplayAd(adView: BannerView) = log("banner allNetworksFailedToDisplayAd", null)
    }

    companion object {
        const val TAG = "RenreriaExample"
        /**
         * The intent extra key for the waterfall URL, which onCreate requires.
         */
        const val EXTRA_WATERFALL_URL = "waterfall_url"
    }
}

/*
 * Drives the interstitial path end to end against the test server and records what a host app
 * would see through FullscreenEvents. The first test follows one Interstitial through several
 * steps: a show with nothing cached, autoload past a no-fill tag, a show with a click and a close
 * on the admob view, and the revenue reported in AdInfo. It then covers manual loading once
 * autoload is off, and a show after destroy. The second test works on FullscreenAdapter and
 * SmartAdapter directly. It checks that a second show of a shown ad throws, and that a finished ad
 * does not clear a newer ad from its slot.
 */
package io.renreria.sdk

import io.renreria.networks.admob.BIDAdmobInterstitial
import io.renreria.networks.liftoff.BIDLiftoffSDK
import io.renreria.sdk.adapters.FullscreenAdapter
import io.renreria.sdk.adapters.SmartAdapter
import io.renreria.sdk.utils.ResultCallbackHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

/** Records the fullscreen callbacks in order, with the AdInfo each one got. The SDK holds it weakly. */
class FullscreenEvents : BIDFullscreenLoadDelegate, BIDRewardedDelegate {
    /**
     * Callback names in arrival order; tests compare its suffixes, counts or membership.
     */
    val names = mutableListOf<String>()
    /**
     * Last AdInfo for each callback name; a repeated callback overwrites the earlier entry.
     */
    val infos = mutableMapOf<String, AdInfo?>()
    /**
     * The adTag of each failed load, so a test can see which waterfall tags gave no fill.
     */
    val failedTags = mutableListOf<String?>()

    private fun add(name: String, info: AdInfo? = null) {
        names.add(name)
        infos[name] = info
    }

    override fun didLoad(adInfo: AdInfo?) = add("load", adInfo)
    /**
     * Recorded like the other callbacks, and the failing tag is also kept, for example "nofill"
     * when the first admob tag has no ad.
     */
    override fun didFailToLoad(adInfo: AdInfo?, error: Error) = add("failToLoad", adInfo).also { failedTags.add(adInfo?.adTag) }
    override fun didDisplayAd(adInfo: AdInfo?) = add("display", adInfo)
    override fun didClickAd(adInfo: AdInfo?) = add("click", adInfo)
    override fun didHideAd(adInfo: AdInfo?) = add("hide", adInfo)
    override fun didFailToDisplayAd(adInfo: AdInfo?, error: Error) = add("failToDisplay", adInfo)
    override fun allNetworksDidFailToDisplayAd() = add("allFailed")
    override fun didRewardUser() = add("reward")
}

@RunWith(RobolectricTestRunner::class)
class InterstitialTest : SdkTestSupport() {

    @Test
    fun autoloadsPastNoFillShowsClicksHidesAndReportsWaterfallRevenue() {
        BIDLiftoffSDK.bidPrice = 0.0 // liftoff bids nothing: only the two admob tags are left
        startSdk()
        val events = FullscreenEvents()
        val ad = Interstitial(activity)

        // Nothing is cached yet, so the show fails at once with allFailed and gives no load
        // callbacks.
        ad.showWithDelegate(activity, events)
        assertEquals(listOf("allFailed"), events.names)
        assertFalse(ad.isAdReady())

        ad.setLoadDelegate(events) // autoload has started caching
        await { "load" in events.names }
        assertEquals(listOf("nofill"), events.failedTags)
        assertEquals("adm-i-1", events.infos["load"]!!.adTag)
        assertTrue(ad.isAdReady())
        // The loaded ad is the cache's top item: no new round while it stays ready.
        advance(30)
        settle()
        assertEquals(listOf("nofill"), events.failedTags)

        ad.showWithDelegate(activity, events)
        await { "display" in events.names }
        val shown = BIDAdmobInterstitial.lastShown!!
        assertEquals("adm-i-1", shown.adTag)
        shown.adView!!.performClick()
        await { "click" in events.names }
        shown.closeView!!.performClick()
        await { "hide" in events.names }
        assertEquals(listOf("display", "click", "hide"), events.names.takeLast(3))

        val info = events.infos["display"]!!
        assertEquals(7, info.networkId)
        // The reported revenue is the waterfall price divided by 1000: a price of 2.0 gives 0.002,
        // with precision "waterfall".
        assertEquals(2.0 / 1000, info.getRevenue()!!, 1e-9)
        assertEquals("waterfall", info.getRevenuePrecision())

        // Without autoload only load() caches again.
        ad.setAutoload(false)
        // Five seconds pass with autoload off and the unit stays not ready, so nothing is cached
        // on its own.
        advance(5)
        assertFalse(ad.isAdReady())
        ad.load()
        await { events.names.count { it == "load" } == 2 }
        // The manual load walks the same waterfall, so the no-fill tag fails again before adm-i-1
        // loads.
        assertEquals(listOf("nofill", "nofill"), events.failedTags)

        // After destroy the unit shows nothing and reports allFailed again.
        ad.destroy()
        ad.showWithDelegate(activity, events)
        assertEquals("allFailed", events.names.last())
    }

    @Test
    fun aSecondShowFailsAloneAndAFinishedAdLeavesANewerOneInItsSlot() {
        BIDConfiguration.initialize(activity)
        val events = FullscreenEvents()
        // The adapter is built by hand around an admob interstitial. The SDK is never started;
        // only BIDConfiguration.initialize has run.
        val ad = FullscreenAdapter().apply { adapterDelegate = BIDAdmobInterstitial(this, "adm-i-1") }
        ad.scheduleLoad(WeakReference(activity), null) { _, _ -> }
        await { ad.isReadyToShow() }
        val shows = mutableListOf<String?>()
        ad.show(WeakReference(events), activity, null) { _, _, error -> shows.add(error?.message) }
        await { "display" in events.names }
        // The ad is already on screen, so a second show throws an Error rather than reporting
        // through its callback or the delegate.
        assertThrows(Error::class.java) { ad.show(WeakReference(events), activity, null) { _, _, _ -> } }
        settle()
        assertEquals(listOf("display"), events.names)
        // The first show's callback ran exactly once, with no error.
        assertEquals(listOf<String?>(null), shows)

        // The finished ad's slot is cleared only while it still holds that ad.
        val smart = SmartAdapter.create(7, false, "admob", "adm-i-1", { ResultCallbackHolder(it) }, null, null, null, null, false)
        val newer = FullscreenAdapter()
        smart.currentAd = ad
        smart.onResult(ad)
        // The newer ad takes the slot before the looper runs any work that onResult may have
        // posted; settle then runs that work.
        smart.currentAd = newer
        settle()
        assertSame(newer, smart.currentAd)
    }
}

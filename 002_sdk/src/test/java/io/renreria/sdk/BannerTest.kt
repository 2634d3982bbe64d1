package io.renreria.sdk

import android.app.Activity
import android.view.ViewGroup.LayoutParams
import io.renreria.networks.admob.BIDAdmobBanner
import io.renreria.networks.liftoff.BIDLiftoffSDK
import io.renreria.sdk.adapters.AdapterCallback
import io.renreria.sdk.adapters.BannerAdapter
import io.renreria.sdk.adapters.SmartBannerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Records the banner callbacks in order. The SDK holds it weakly. */
class BannerEvents : BIDBannerViewDelegate {
    val names = mutableListOf<String>()
    override fun adViewDidLoadAd(adView: BannerView, adInfo: AdInfo?) { names.add("load") }
    override fun adViewDidDisplayAd(adView: BannerView, adInfo: AdInfo?) { names.add("display") }
    override fun adViewDidFailToDisplayAd(adView: BannerView, adInfo: AdInfo?, errors: Error) { names.add("failToDisplay") }
    override fun adViewClicked(adView: BannerView, adInfo: AdInfo?) { names.add("click") }
    override fun allNetworksFailedToDisplayAd(adView: BannerView) { names.add("allFailed") }
    val displays get() = names.count { it == "display" }
}

@RunWith(RobolectricTestRunner::class)
class BannerTest : SdkTestSupport() {

    /** Lets a show the timers may have started reach the server; none should. */
    private fun assertNoShowStarted(events: BannerEvents, displays: Int, bids: Int) {
        settle()
        assertEquals(displays, events.displays)
        assertEquals(bids, server.bidRequests.size)
    }

    @Test
    fun refreshShowsAndAutoRefreshRunsUntilPausedStoppedOrHidden() {
        BIDLiftoffSDK.bidPrice = 0.0 // liftoff bids nothing: only the two admob tags are left
        startSdk()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val host = controller.get()
        val refusedEvents = BannerEvents()
        val refused = BannerView(host).banner(AdFormat.interstitial)
        refused.setBannerViewDelegate(refusedEvents)
        refused.refreshAd()

        val events = BannerEvents()
        val banner = BannerView(host).banner(AdFormat.banner_320x50)
        host.addContentView(banner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        banner.setBannerViewDelegate(events)
        banner.refreshAd()
        await { events.displays == 1 }
        assertEquals(listOf("load", "display"), events.names)
        val shown = BIDAdmobBanner.lastShown!!
        assertEquals("adm-b320x50-1", shown.adTag)
        assertSame(shown.adView, banner.getChildAt(0))
        assertTrue(banner.isAdDisplayed())
        shown.adView!!.performClick()
        await { "click" in events.names }

        // 10 s is raised to 30 s; an ad on screen is not replaced at once.
        banner.startAutoRefresh(10.0)
        advance(29)
        assertNoShowStarted(events, 1, server.bidRequests.size)
        advance(1)
        await { events.displays == 2 }
        assertEquals("adm-b320x50-1", BIDAdmobBanner.lastShown!!.adTag)
        controller.pause()
        advance(60)
        assertNoShowStarted(events, 2, server.bidRequests.size)
        controller.resume()
        advance(30)
        await { events.displays == 3 }

        banner.hideBanner()
        assertEquals(0, banner.childCount)
        assertFalse(banner.isAdDisplayed())
        advance(60)
        assertNoShowStarted(events, 3, server.bidRequests.size)

        // With nothing on screen auto refresh shows at once; stopAutoRefresh ends it.
        banner.startAutoRefresh(30.0)
        await { events.displays == 4 }
        banner.stopAutoRefresh()
        advance(60)
        assertNoShowStarted(events, 4, server.bidRequests.size)

        assertTrue(refusedEvents.names.isEmpty())
        assertEquals(0, refused.childCount)
    }

    @Test
    fun adaptersAreKeptAndAFailedLoadOrASecondShowLeavesTheAdUsable() {
        BIDConfiguration.initialize(activity)
        // The same network, tag and bidding flag give the same adapter, also after a collection.
        val adapter = SmartBannerAdapter.getOrCreate(7, AdFormat.banner_320x50, "admob", "t", { null }, null, null, null, null, false)
        System.gc()
        assertSame(adapter, SmartBannerAdapter.getOrCreate(7, AdFormat.banner_320x50, "admob", "t", { null }, null, null, null, null, false))

        // A load without an activity fails at once, so the ad can load again.
        val ad = BannerAdapter().apply { delegate = BIDAdmobBanner(this, "adm-b320x50-1", AdFormat.banner_320x50) }
        val loads = mutableListOf<Any?>()
        ad.tryStartLoad(null, null) { ok, _ -> loads.add(ok) }
        await { loads.isNotEmpty() }
        assertEquals(listOf(false), loads)
        ad.tryStartLoad(activity, null) { ok, _ -> loads.add(ok) }
        await { ad.isAdReady }

        // A second show fails alone: the first one displays and the ad is not let go.
        val released = mutableListOf<Any>()
        ad.addListener(object : AdapterCallback { override fun onResult(target: Any) { released.add(target) } })
        val shows = mutableListOf<String>()
        ad.showAd { _, _, error -> shows.add("first failed: ${error != null}") }
        ad.showAd { _, _, error -> shows.add("second failed: ${error != null}") }
        settle()
        assertEquals(listOf("second failed: true", "first failed: false"), shows)
        assertTrue(released.isEmpty())
    }
}

package io.renreria.sdk

import android.app.Activity
import android.view.ViewGroup.LayoutParams
import io.renreria.networks.admob.BIDAdmobBanner
import io.renreria.networks.liftoff.BIDLiftoffSDK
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
}

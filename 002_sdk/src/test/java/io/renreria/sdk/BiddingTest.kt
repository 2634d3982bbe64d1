/*
 * Checks bidding with the Liftoff adapter's bid price set statically. A 10.0 bid wins the
 * interstitial, sending a win notice on load and a bill notice on show. A 0.2 bid loses the banner
 * to Admob's tag and sends a loss notice. The fake server keeps bid requests and notice paths in
 * arrival order.
 */
package io.renreria.sdk

import io.renreria.networks.admob.BIDAdmobBanner
import io.renreria.networks.liftoff.BIDLiftoffFullscreen
import io.renreria.networks.liftoff.BIDLiftoffSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BiddingTest : SdkTestSupport() {

    /**
     * Builds the bid token the request should carry; for example 10.0, lif-i-1 and i give
     * net=lif&tag=lif-i-1&format=i&price=10.0.
     */
    private fun token(price: Double, tag: String, format: String) = "net=lif&tag=$tag&format=$format&price=$price"

    @Test
    fun liftoffBidWinsOverTheWaterfallAndLosesBelowIt() {
        // The bid tops every admob price in "i": it is loaded with its bid, wins and is billed.
        BIDLiftoffSDK.bidPrice = 10.0
        startSdk()
        var loaded = false
        var loadedInfo: AdInfo? = null
        val interstitial = Interstitial(activity)
        interstitial.setLoadDelegate(object : BIDFullscreenLoadDelegate {
            override fun didLoad(adInfo: AdInfo?) { loadedInfo = adInfo; loaded = true }
            override fun didFailToLoad(adInfo: AdInfo?, error: Error) {}
        })
        await { loaded && server.notices.any { it.startsWith("/notice/win") } }
        val winToken = token(10.0, "lif-i-1", "i")
        // single fails unless exactly one bid request was made.
        val request = server.bidRequests.single()
        assertEquals(winToken, request.getJSONArray("imp").getJSONObject(0).getJSONObject("ext").getString("bidtoken"))
        assertTrue(server.notices.single().endsWith("&tag=lif-i-1&price=10.0"))
        // The revenue is the bid divided by 1000: 10.0 gives 0.01.
        assertEquals(0.01, loadedInfo!!.getRevenue()!!, 1e-9)

        interstitial.showWithDelegate(activity, null)
        await { server.notices.size == 2 }
        // The shown ad holds the same token that the bid request sent.
        assertEquals(winToken, BIDLiftoffFullscreen.lastShown!!.bid!!.nativeBid)
        assertTrue(server.notices[1], server.notices[1].startsWith("/notice/bill") && server.notices[1].endsWith("&price=10.0"))

        // Below the admob prices the bid loses: the banner shows admob and the bid hears of its loss
        // (mbr = the top no-bid price 1.5 / 0.2).
        BIDLiftoffSDK.bidPrice = 0.2
        BannerView(activity).banner(AdFormat.banner_320x50).refreshAd()
        await { server.notices.size == 3 }
        assertEquals("adm-b320x50-1", BIDAdmobBanner.lastShown!!.adTag)
        assertTrue(server.notices[2], server.notices[2].startsWith("/notice/loss") && server.notices[2].endsWith("&reason=102&mbr=7.5"))
    }
}

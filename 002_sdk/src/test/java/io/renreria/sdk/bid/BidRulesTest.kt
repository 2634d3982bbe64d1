/*
 * Checks the bidding rules. It covers how WaterfallBidder merges bids with fixed-price entries and
 * notifies losers, and how an OrtbBid fills its notice macros. It also checks that a banner bid's
 * own timer ends a bid that never answers. The waterfall entries are minimal MediationAd fakes
 * whose bids answer synchronously. Native bids are built through PrebidBidder from a
 * BIDNativeBidData, so no request goes out.
 */
package io.renreria.sdk.bid

import android.app.Activity
import android.os.Looper
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.adapters.SmartBannerAdapter
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.MediationAd
import io.renreria.sdk.utils.ResultCallbackHolder
import io.renreria.sdk.utils.RetryTimer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BidRulesTest {

    /** Records the notices a native bid's listener gets. */
    private class Notices : BidListener {
        /**
         * Each notice is kept as text: "win price token" or "loss price token code".
         */
        val got = mutableListOf<String>()
        override fun onBidReceived(priceInUSD: Double?, bidToken: String?) { got.add("win $priceInUSD $bidToken") }
        override fun onBidReceivedDetailed(priceInUSD: Double?, bidToken: String?, errorCode: Int?) { got.add("loss $priceInUSD $bidToken $errorCode") }
    }

    /** A waterfall entry: bidding (consent true) answers its bid at once; false loads without one. */
    private class Ad(private val id: String, private val consent: Boolean?, private val ecpm: Double, private val bid: RenreriaBid?) : MediationAd {
        override fun name() = id
        override fun slug() = id
        override fun getFormat(): AdFormat? = null
        override fun getPrice() = ecpm
        override fun getBid() = bid
        override fun getInAppBiddingFlag() = consent
        override fun cachePolicy() = CachePolicy.UseCacheAdElseLoad
        override fun networkId() = 0
        override fun isAdReady() = false
        /**
         * Calls back before returning null, so the bidder gets every bid synchronously and has no
         * timer to manage.
         */
        override fun requestBid(timeout: Double, callback: (RenreriaBid?, Error?) -> Unit): RetryTimer? = null.also { callback(bid, null) }
        override fun loadAd(timeout: Double, context: Any?, activity: WeakReference<Activity>?, bid: RenreriaBid?, adSectionInfo: AdInfo?, callback: (Any, String?, Error?) -> Unit) = Unit
        override fun isExpired() = false
        override fun show(activity: WeakReference<Activity>?, context: Any?, adSectionInfo: AdInfo?, result: ((Any, Boolean, Error?) -> Unit)?) = Unit
        override fun destroy() = Unit
    }

    /** A network's native bid, turned into a RenreriaBid at once (no request) by the requester. */
    private fun nativeBid(markup: String, price: Double, listener: BidListener): RenreriaBid? {
        var result: RenreriaBid? = null
        // The completion runs before requestBidsWithCompletion returns here, so result is already
        // set when it is read.
        PrebidBidder(4).requestBidsWithCompletion(BIDNativeBidData(markup, price, listener), null, null, null, null, null, null) { bid, _ -> result = bid }
        return result
    }

    @Test
    fun highestBidWinsJoinsTheWaterfallByPriceAndLosersHearOfIt() {
        val low = Notices()
        val high = Notices()
        // a and b bid 2.0 and 4.0 with an ecpm of 0; p1 and p2 take no part in bidding and have
        // fixed prices of 5.0 and 3.0.
        val a = Ad("a", true, 0.0, nativeBid("ad-a", 2.0, low))
        val b = Ad("b", true, 0.0, nativeBid("ad-b", 4.0, high))
        val p1 = Ad("p1", false, 5.0, null)
        val p2 = Ad("p2", false, 3.0, null)
        var order: List<String>? = null
        var winner: BiddingModel? = null
        // The entry with a null flag is neither bidding nor fixed-price, and it is left out
        // despite its 9.0 price.
        WaterfallBidder().runWaterfall(listOf(p2, a, Ad("skipped", null, 9.0, null), b, p1)) { ads, model ->
            order = ads.map { it.name() }
            winner = model
        }
        // Only the top bid, b at 4.0, joins, placed by price between p1 at 5.0 and p2 at 3.0; the
        // lower bidder a is dropped.
        assertEquals(listOf("p1", "b", "p2"), order)
        assertEquals("ad-b", winner!!.bid!!.nativeBid)
        // The losing bidder's listener gets a detailed notice with 4.0, "b" and code 102.
        assertEquals(listOf("loss 4.0 b 102"), low.got)

        // Banner: the winner loses to the top no-bid ad when another ad is shown, wins when it is.
        WaterfallBidder.notifyWinner(arrayOf(p1, b, p2), winner, p1)
        // The winner itself is shown, so its listener gets a win carrying 5.0 and "p1".
        WaterfallBidder.notifyWinner(arrayOf(p1, b, p2), winner, b)
        assertEquals(listOf("loss 5.0 p1 102", "win 5.0 p1"), high.got)
    }

    @Test
    fun noticeMacrosAreFilledAndUnknownOnesDropped() {
        val bid = OrtbBid("ad", 1.5, null, null, null, null)
        // With a bid price of 1.5, onLose(3.0, "w", 1.0, "me") makes AUCTION_PRICE 1.5,
        // AUCTION_MIN_TO_WIN 1.0, AUCTION_LOSS 102 and AUCTION_MBR 2.0.
        bid.onLose(3.0, "w", 1.0, "me")
        // A macro the bid does not know, such as OTHER, is replaced by an empty string.
        assertEquals("p=1.5&min=1.0&l=102&m=2.0&x=", bid.replaceMacros("p=\${AUCTION_PRICE}&min=\${AUCTION_MIN_TO_WIN}&l=\${AUCTION_LOSS}&m=\${AUCTION_MBR}&x=\${OTHER}"))
    }

    @Test
    fun bannerBidTimerIsTheOneReturnedSoTheAuctionCanStopIt() {
        // The network's init never answers: only the timer ends the bid, and cancelling it ends it.
        val adapter = SmartBannerAdapter(4, AdFormat.banner_320x50, "liftoff", "lif-b", { ResultCallbackHolder(it) },
            "lif", 0.3, null, null, true, NetworkSdkFactory.createFactory(4)!!)
        val answers = mutableListOf<Error?>()
        adapter.requestBid(15.0) { _, error -> answers.add(error) }
        // The first request's timer keeps running and the second's is cancelled, so 16 s later
        // only one answer has arrived.
        adapter.requestBid(15.0) { _, error -> answers.add(error) }!!.cancelTimer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // The surviving timer answers with interstitialTimeoutError once its 15 s have passed.
        assertEquals(listOf(AdErrors.interstitialTimeoutError), answers)
    }
}

/*
 * Checks how Waterfall ranks entries and encodes them as a uid string, and how
 * WaterfallShowController walks a ranked list when showing. The local Ad fake can carry an in-app
 * bid, report itself not ready, fail its display with or without leave to continue, or throw. The
 * show helper captures the controller's single completion and fails if the completion runs twice.
 */
package io.renreria.sdk.mediation

import android.app.Activity
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.utils.RetryTimer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class WaterfallRulesTest {

    /** A waterfall entry: shows at once, or fails as told ([showError] with [canContinue], or a throw). */
    private class Ad(
        val id: Int, private val cpm: Double, inAppBid: Double? = null, val ready: Boolean = true,
        val showError: Error? = null, val canContinue: Boolean = true, val throws: Boolean = false
    ) : MediationAd {
        /**
         * True only after a show that reported no error.
         */
        var shown = false
        /**
         * A bid object exists only when inAppBid is given, and its win, loss and impression
         * notices do nothing.
         */
        private val theBid: RenreriaBid? = inAppBid?.let { p ->
            object : RenreriaBid {
                override var price: Double? = p
                override var nativeBid: Any? = null
                override fun onWin(firstLoserPrice: Double?, firstLoserName: String?) {}
                override fun onLose(winnerPrice: Double?, winnerName: String?, firstLoserPrice: Double?, firstLoserName: String?) {}
                override fun onImpression() {}
            }
        }

        override fun name() = "n$id"
        override fun slug() = Waterfall.networkSlug(id)
        override fun getFormat(): AdFormat = AdFormat.interstitial
        override fun getPrice() = cpm
        override fun getBid(): RenreriaBid? = theBid
        /**
         * Bidding follows from having a bid at all, even one priced 0.0.
         */
        override fun getInAppBiddingFlag(): Boolean = theBid != null
        override fun cachePolicy() = CachePolicy.UseCacheAdDontLoad
        override fun networkId() = id
        override fun isAdReady() = ready
        override fun requestBid(timeout: Double, callback: (RenreriaBid?, Error?) -> Unit): RetryTimer? = null
        override fun loadAd(timeout: Double, context: Any?, activity: WeakReference<Activity>?, bid: RenreriaBid?, adSectionInfo: AdInfo?, callback: (Any?, String?, Error?) -> Unit) {}
        override fun isExpired() = true
        override fun show(activity: WeakReference<Activity>?, context: Any?, adSectionInfo: AdInfo?, result: ((Any?, Boolean?, Error?) -> Unit)?) {
            if (throws) throw Error("show threw")
            shown = showError == null
            result?.invoke(this, canContinue, showError)
        }
        override fun destroy() {}
    }

    @Test
    fun sortByPriceRanksBiddersByTheirBidAndUidsMapBackToNetworkIds() {
        val plain = Ad(7, 2.0)
        val bidder = Ad(4, 0.5, inAppBid = 3.0)
        val cheap = Ad(1, 1.0)
        val zeroBid = Ad(2, 9.0, inAppBid = 0.0)
        // Bidders rank by their bid and the others by cpm: bidder 3.0, plain 2.0, cheap 1.0.
        // zeroBid's 0.0 bid puts it last despite its 9.0 cpm.
        val sorted = Waterfall.sortByPrice(arrayListOf(cheap, zeroBid, plain, bidder))
        assertEquals(listOf(bidder, plain, cheap, zeroBid), sorted)

        val uid = Waterfall.joinSlugs(sorted.toTypedArray())
        // joinSlugs joins each network's slug with dots, in ranked order.
        assertEquals("lif.adm.apl.max", uid)
        // parseUid turns the dotted slugs back into the network ids 4, 7, 1, 2.
        assertEquals(listOf(4, 7, 1, 2), Waterfall.parseUid(uid))
        (1..16).filter { it != 5 }.forEach { assertEquals(listOf(it), Waterfall.parseUid(Waterfall.networkSlug(it))) }
    }

    private fun show(vararg ads: Ad): Triple<Boolean, Array<Error>, MediationAd?> {
        var result: Triple<Boolean, Array<Error>, MediationAd?>? = null
        // An empty activity reference is passed; these fakes never read it.
        WaterfallShowController(arrayOf(*ads), null, AdFormat.interstitial, "1").show(WeakReference<Any>(null)) { success, errors, from, _ ->
            assertNull("completion ran twice", result)
            result = Triple(success, errors, from)
        }
        return result!!
    }

    @Test
    fun showMovesPastFailingNetworksAndStopsOnAFinalFailure() {
        // A failed display that may continue, an ad not ready and a show that throws each pass on.
        val last = Ad(3, 1.0)
        // Network 7 fails with leave to continue, 4 is not ready and 1 throws. Each error is
        // collected in that order, and 3 shows.
        val (success, errors, from) = show(Ad(7, 4.0, showError = Error("no display")), Ad(4, 3.0, ready = false), Ad(1, 2.0, throws = true), last)
        assertTrue(success)
        assertSame(last, from)
        assertEquals(listOf("no display", AdErrors.adNotReadyError.message, "show threw"), errors.map { it.message })

        // A failure that may not continue ends the show; the next ready ad is left alone.
        val next = Ad(3, 1.0)
        // canContinue false on 7 ends the walk at once: success is false, no ad is named and the
        // next ad is never shown.
        val (failed, _, none) = show(Ad(7, 4.0, showError = Error("fatal"), canContinue = false), next)
        assertFalse(failed)
        assertNull(none)
        assertFalse(next.shown)

        // Nothing ready: the show fails.
        assertFalse(show(Ad(7, 4.0, ready = false), Ad(4, 3.0, ready = false)).first)
    }
}

/*
 * Splits a mediation waterfall into bidding and non-bidding ads, requests a bid from each bidding
 * ad, and waits until all of them answer. The last answer, counted under the lock, picks the
 * highest bid, tells every other received bid it lost, and merges the winner with the non-bidding
 * ads sorted by price. notifyWinner runs later with the ad actually chosen to show and reports a
 * win or loss to the winning bid.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.mediation.MediationAd
import io.renreria.sdk.utils.RetryTimer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class WaterfallBidder {
    private val lock = ReentrantLock()

    fun runWaterfall(waterfall: List<MediationAd>, completion: (Array<MediationAd>, BiddingModel?) -> Unit) {
        val bidders = waterfall.filter { it.inAppBiddingFlag == true }.toTypedArray()
        // An ad with a null flag lands in neither list, so once bidding happens it is left out of
        // the result.
        val loadWithoutBid = waterfall.filter { !(it.inAppBiddingFlag ?: true) }.toTypedArray()

        var finished = 0

        if (bidders.isEmpty()) {
            completion(waterfall.toTypedArray(), null)
            return
        }

        val biddingModels = mutableListOf<BiddingModel>()

        bidders.forEach { bidder ->
            var timer: RetryTimer? = null

            // timer is assigned only after requestBid returns, so a callback fired synchronously
            // sees null and cancels nothing.
            timer = bidder.requestBid(15.0) { bid, error ->
                timer?.cancelTimer()

                // Counted under the lock, so each answer is counted once and only the last one
                // sees the full count.
                val answered = lock.withLock { ++finished }

                if (bid != null && bid.price != null && error == null) {
                    lock.withLock {
                        biddingModels.add(BiddingModel(bidder, bid, bid.price))
                    }
                }

                // All bidders answered: pick the highest bid and notify the others of their loss
                if (bidders.size == answered) {
                    lock.withLock {
                        // Null prices count as 0.0; if no bidder returned a valid bid, winner is
                        // null and only the non-bidding ads go on.
                        val winner = biddingModels.maxByOrNull { it.price ?: 0.0 }

                        biddingModels.forEach {
                            it.ad.destroy()
                            if (winner != it) {
                                it.bid?.onLose(winner?.price ?: 0.0, winner?.ad?.name() ?: "", it.price, it.ad.name())
                            }
                        }

                        mergeWinner(winner, loadWithoutBid, completion)
                    }
                }
            }
        }
    }

    private fun mergeWinner(winner: BiddingModel?, loadWithoutBid: Array<MediationAd>, completion: (Array<MediationAd>, BiddingModel?) -> Unit) {
        if (winner == null) {
            completion(loadWithoutBid, null)
            return
        }

        val list: MutableList<BiddingModel> = mutableListOf()
        // Non-bidding ads join with their own price and no bid; e.g. prices 5.0 and 2.0 with a
        // winning bid of 3.0 give the order 5.0, 3.0, 2.0.
        loadWithoutBid.forEach { list.add(BiddingModel(it, null, it.price)) }
        list.add(winner)

        val sorted = lock.withLock { list.sortedByDescending { it.price }.map { it.ad } }

        completion(sorted.toTypedArray(), winner)
    }

    companion object WinnerNotifier {
        fun notifyWinner(ads: Array<MediationAd>?, winModel: BiddingModel?, willShowAd: MediationAd?) {
            if (winModel == null || ads == null) return

            // Also true for an empty array, so nothing is reported then.
            if (ads.all { !(it.inAppBiddingFlag ?: true)}) {
                return
            }

            val adsWithoutBid = ads.filter { !(it.inAppBiddingFlag ?: true)}
            // The highest-priced non-bidding ad is reported as the runner-up; it is null when
            // there is none.
            val firstLoser = adsWithoutBid.maxByOrNull { it.price }

            val winBid = winModel.bid
            // A match by equality with the ad about to be shown reports a win; any other ad means
            // the winning bid lost to it.
            if (winModel.ad == willShowAd) {
                winBid?.onWin(firstLoser?.price, firstLoser?.name())
            } else {
                winBid?.onLose(firstLoser?.price, firstLoser?.name(), winModel.price, winModel.ad.name())
            }
        }
    }
}

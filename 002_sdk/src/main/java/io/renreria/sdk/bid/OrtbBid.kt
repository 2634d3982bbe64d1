/*
 * Represents one OpenRTB-style bid that reports auction results either to a listener or by firing
 * tracking URLs. onWin and onLose first record the auction price, minimum-to-win, loss code and
 * price ratio. With no listener set, they then pass the win or loss URL through replaceMacros,
 * which substitutes those values and strips any unresolved macros. The companion fires each
 * resulting URL as a background GET whose failure is only logged.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.BIDLog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OrtbBid (
    override var nativeBid: Any?,
    override var price: Double?,
    var winUrl: String?,
    var loseUrl: String?,
    var impressionUrl: String?,
    var listener: BidListener?

) : RenreriaBid {
    var auctionPrice: String? = null
    var minToWin: String? = null
    var mbr: String? = null
    var lossCode: String? = null

    override fun onWin(firstLoserPrice: Double?, firstLoserName: String?) {
        // price is nullable, so a missing price becomes the text "null" in the macro, not an empty
        // string.
        auctionPrice = price.toString()
        minToWin = firstLoserPrice?.toString() ?: ""

        // A set listener takes over reporting, so the win URL is not pinged.
        if (listener != null) {
            listener?.onBidReceived(firstLoserPrice, firstLoserName)
        } else {
            TrackingPinger.ping(replaceMacros(winUrl))
        }
    }

    override fun onLose(winnerPrice: Double?, winnerName: String?, firstLoserPrice: Double?, firstLoserName: String?) {
        auctionPrice = price.toString()
        minToWin = firstLoserPrice?.toString() ?: ""
        lossCode = "102"
        if (price != null && winnerPrice != null) {
            if (price!! > 0) {
                // Ratio of the winning price to this bid's price, e.g. winner 3.0 over own 2.0
                // gives "1.5"; skipped for a zero or negative own price.
                mbr = (winnerPrice / price!!).toString()
            }
        }
        if (listener != null) {
            listener?.onBidReceivedDetailed(winnerPrice, winnerName, 102)
        } else {
            TrackingPinger.ping(replaceMacros(loseUrl))
        }
    }

    override fun onImpression() {
        TrackingPinger.ping(replaceMacros(impressionUrl))
    }

    fun replaceMacros(url: String?): String? {
        if (url == null) {
            return null
        }
        var result: String = url
        // If onImpression runs before onWin or onLose, all four values are still null and the loop
        // below removes every macro instead.
        auctionPrice?.let { result = result.replace("\${AUCTION_PRICE}", it) }
        minToWin?.let { result = result.replace("\${AUCTION_MIN_TO_WIN}", it) }
        lossCode?.let { result = result.replace("\${AUCTION_LOSS}", it) }
        mbr?.let { result = result.replace("\${AUCTION_MBR}", it) }
        // Strip any macros left unresolved
        while (true) {
            // With "a=${X}&b=1" one pass removes "${X}" to give "a=&b=1"; a "${" with no closing
            // brace after it has all its opening marks dropped and ends the loop.
            val start = result.indexOf("\${")
            if (start == -1) {
                break
            }
            val end = result.indexOf("}", start)
            if (end == -1) {
                result = result.replace("\${", "")
                break
            }
            result = result.replaceRange(start, end + 1, "").toString()
        }
        return result
    }

    companion object TrackingPinger {
        private fun ping(url: String?) {
            if (url.isNullOrEmpty()) {
                return
            }

            // Each ping gets its own scope, so the caller never waits for the response and nothing
            // here cancels the request.
            CoroutineScope(Dispatchers.IO).launch {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connect()
                    // connect() alone opens the socket; reading the status sends the request.
                    connection.responseCode
                } catch (e: Exception) {
                    BIDLog.d("RenreriaORTBBid","Error get $url Error: ${e.message}")
                } finally {
                    connection?.disconnect()
                }
            }
        }
    }
}

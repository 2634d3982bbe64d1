/*
 * Asks a bidding source for one bid and hands a bid or an error to the completion callback.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.AdFormat

interface RenreriaBidRequester {

    fun requestBidsWithCompletion(bidData: Any?, adTag: String?, appId: String?, accountId: String?, adFormat: AdFormat?, testMode: Boolean?, coppa: Boolean?, bidCompletion: (bid: RenreriaBid?, error: Error?) -> Unit)

}

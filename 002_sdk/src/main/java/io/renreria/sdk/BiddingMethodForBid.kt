/*
 * Groups one network's optional bid functions per ad format under its uid; each takes a context, a
 * requester, three id strings and a format, and reports a bid or an error through its final
 * callback.
 */
package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.RenreriaBidRequester

data class BiddingMethodForBid(
    val uid: Int,
    val interstitialBidMethod: (
        (Context?, RenreriaBidRequester?, String?, String?, String?, AdFormat?, (RenreriaBid?, Error?) -> Unit) -> Unit)?,
    val rewardedBidMethod: (
        (Context?, RenreriaBidRequester?, String?, String?, String?, AdFormat?, (RenreriaBid?, Error?) -> Unit) -> Unit)?,
    val bannerBidMethod: (
        (Context?, RenreriaBidRequester?, String?, String?, String?, AdFormat?, (RenreriaBid?, Error?) -> Unit) -> Unit)?,
)

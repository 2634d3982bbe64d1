/*
 * Holds one native bid with its price and the listener to notify, exposed again through plain
 * getters.
 */
package io.renreria.sdk.bid

data class BIDNativeBidData(
    val nativeBid: Any,
    val price: Double,
    val bidNativeBidNotify: BidListener
){
    fun getNativeBidObject(): Any {
        return nativeBid
    }

    fun getPriceValue(): Double {
        return price
    }

    fun getNotifier(): BidListener {
        return bidNativeBidNotify
    }
}

/*
 * Contract shared by bids: callbacks for auction results, plus a mutable price and the underlying
 * native bid object.
 */
package io.renreria.sdk.bid

interface RenreriaBid {
    fun onWin(firstLoserPrice: Double?, firstLoserName: String?)
    fun onLose(winnerPrice: Double?, winnerName: String?, firstLoserPrice: Double?, firstLoserName: String?)
    fun onImpression()
    var price: Double?
    var nativeBid: Any?
}

/*
 * Callbacks a fullscreen adapter reports through: load result, display or display failure
 * (optionally asking to close), hide, click and reward.
 */
package io.renreria.sdk.protocols

interface BIDFullscreenAdapterProtocol : BIDRevenueAdapterProtocol {

    fun onAdFailedToLoadWithError(error: String)

    fun onFailedToDisplay(error: String, andToClose: Boolean)
    
    fun onFailedToDisplay(error: String)

    fun onAdLoaded()

    fun onHide()

    fun onDisplay()

    fun onClick()

    fun onReward()

}

package io.renreria.sdk.protocols

/**
 * Callbacks an adapter raises for its banner. Tracking parameters come from the revenue protocol.
 */
interface BIDBannerAdapterProtocol: BIDRevenueAdapterProtocol {

    /**
     * This method will be called by the appropriate adapter after successful banner loading.
     */
    fun onLoad()

    fun onFailedToLoad(error: Error)

    /**
     * Called by the appropriate adapter when this banner is hidden
     */
    fun onHide()

    /**
     * Called by the appropriate banner when it show ad view.
     */
    fun onDisplay()

    /**
     * Called by the appropriate banner if error happens.
     */
    fun onFailedToDisplay(error: Error)

    /**
     * Called by the appropriate banner when ad was clicked.
     */
    fun onClick()

}

package io.renreria.sdk

/**
 * The BIDFullscreenDelegate interface defines callback methods that you implement to be notified of events of fullscreen ad unit (interstitial or rewarded video ad)
 */
interface BIDFullscreenDelegate {

    /**
     * Called when a fullscreen ad has successfully displayed
     * @param adInfo an object containing information about the impression returned from a mediated ad network.
     */
    fun didDisplayAd(adInfo: AdInfo?)

    /**
     * Called when a fullscreen ad has been clicked
     * @param adInfo an object containing information about the impression returned from a mediated ad network.
     */
    fun didClickAd(adInfo: AdInfo?)

    /**
     * Called when a fullscreen ad has closed.
     * @param adInfo an object containing information about the impression returned from a mediated ad network.
     */
    fun didHideAd(adInfo: AdInfo?)

    /**
     * Called when a fullscreen ad has not displayed on the Mediation chain. Notifies the developer of the Error and Ad Info
     * @param adInfo which was assigned to perform a display.
     * @param error is be returned when an ad failed to show.
     */
    fun didFailToDisplayAd(adInfo: AdInfo?, error: Error)

    /**
     * Called when all networks in a fullscreen Mediation chain have not displayed ads and the cache is empty.
     * Only fullscreen SDK
     */
    fun allNetworksDidFailToDisplayAd()
}

package io.renreria.sdk

/**
 * The BIDFullscreenLoadDelegate interface defines callback methods that you implement to be notified of load events of fullscreen ad unit (interstitial or rewarded ad)
 */
interface BIDFullscreenLoadDelegate {

    /**
     * Called when an fullscreen ad has successfully been filled into the waterfall. For a mediation SDK, this callback is called from one of the ad networks that belong to the waterfall.
     * @param adInfo is the object containing information about the impression returned from a mediated ad network. For a mediation SDK, this callback is called from one of the ad networks that belong to the waterfall.
     */
    fun didLoad(adInfo: AdInfo?)

    /**
     * Called when all networks in a waterfall did not load an ad, so a waterfall is empty and there is nothing to display.
     * @param adInfo The AdInfo Object contains Network information if the error occurred in the caching adapter
     * @param error describes the reason why the ad cannot be returned.
     */
    fun didFailToLoad(adInfo: AdInfo?, error: Error)
}

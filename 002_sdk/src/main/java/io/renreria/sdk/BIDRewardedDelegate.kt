package io.renreria.sdk

/**
 * The BIDRewardedDelegate interface defines callback methods that you implement to be notified of events of Rewarded Ad inside the Interstitial Format
 */
interface BIDRewardedDelegate : BIDFullscreenDelegate {

    /**
     * Called when a fullscreen rewarded ad is watched
     */
    fun didRewardUser()
}

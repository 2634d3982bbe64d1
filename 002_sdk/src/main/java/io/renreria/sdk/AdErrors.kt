/*
 * Shared, prebuilt error values that SDK code can report through callbacks or throw, held in a
 * companion object so each is created once when the class loads.
 */
package io.renreria.sdk

class AdErrors {

    companion object {
        /**
         * Each value is one shared instance, so its stack trace points at this initializer, not at
         * the place where it is later reported or thrown.
         */
        val requestAlreadyUsedError: Error = Error("Request already used")
        val loadAlreadyStartedError: Error = Error("Load ad already Started")
        val alreadyShownError: Error = Error("Already shown")
        val ignoreLoadFullscreenError: Error = Error("IGNORE load Fullscreen ad. Another ad is already loading")
        val interstitialTimeoutError: Error = Error("FAILED to load Interstitial ad with timeout")
        val delegateProtocolError: Error = Error("Delegate does not confirm to the protocol required")
        val adNotReadyError: Error = Error("ERROR Ad not ready")
        val fullscreenAdTagError: Error = Error("ERROR creating fullscreen adapter. adTag cannot be null")
        val applovinSdkPointerError: Error = Error("ERROR applovin SDK pointer cannot be null")
        /**
         * Unlike the rest, this is an Exception rather than an Error, so only handlers typed to
         * Exception or broader catch it.
         */
        val unknownNetworkIdError: Exception = Exception("ERROR unknown network id")
        val activityUnavailableError: Error = Error("ERROR activity unavailable to load ads. Make sure that loadDelegate is not null")
        val adTagNotSetError: Error = Error("Error set addTag. Set SDK key first")
    }
}

package io.renreria.sdk

/**
 * The BIDInterstitialDelegate interface defines callback methods that you implement to be notified of events of interstitial ad unit
 */
interface BIDInterstitialDelegate : BIDFullscreenDelegate

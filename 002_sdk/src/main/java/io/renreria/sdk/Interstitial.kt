package io.renreria.sdk

import android.app.Activity

/**
 * Interstitial Ad Format
 */
class Interstitial(activity: Activity) : FullscreenAd(AdFormat.interstitial, activity)

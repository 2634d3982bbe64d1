package io.renreria.sdk

import android.app.Activity

/**
 * Rewarded Ad Format
 */
class Rewarded(activity: Activity) : FullscreenAd(AdFormat.rewarded, activity)

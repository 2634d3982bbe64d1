package io.renreria.sdk

import android.annotation.SuppressLint
import android.app.Activity

/**
 * Banner View of SDK
 */
@SuppressLint("ViewConstructor")
class BannerView(activity: Activity) : BannerViewBase(activity)

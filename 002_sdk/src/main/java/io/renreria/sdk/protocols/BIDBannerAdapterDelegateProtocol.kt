/*
 * Defines what a banner ad adapter must supply: loading with or without a bid, a readiness check,
 * showing into a held view, and teardown. Revenue defaults to null.
 */
package io.renreria.sdk.protocols

import android.util.Log
import android.view.View
import io.renreria.sdk.bid.RenreriaBid
import java.lang.ref.WeakReference

interface BIDBannerAdapterDelegateProtocol {

    fun nativeAdView(): WeakReference<View>?

    fun isAdReady(): Boolean

    // By default only bid-less loading is supported
    fun load(context: Any, renreriaBid: RenreriaBid?) {
        // Only a null bid leads to plain loading, and a bid is logged and dropped. The two load
        // defaults call each other, so an adapter overrides at least one of them.
        if (renreriaBid == null) {
            load(context)
        } else {
            Log.e("renreriaSDK", "The current version of the adapter does not support in-app bidding")
        }
    }

    fun load(context: Any) {
        load(context, null)
    }

    fun destroy()

    fun showOnView(view: WeakReference<View>, density: Float): Boolean

    fun waitForAdToShow(): Boolean

    fun revenue(): Double? {
        return null
    }

    fun activityNeededForLoad(): Boolean
}

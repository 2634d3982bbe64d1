/*
 * Defines what a fullscreen ad adapter must supply: loading, showing with an optional activity,
 * readiness and teardown. Revenue defaults to null.
 */
package io.renreria.sdk.protocols

import android.app.Activity
import android.util.Log
import io.renreria.sdk.bid.RenreriaBid

interface BIDFullscreenAdapterDelegateProtocol {

    // By default only bid-less loading is supported
    fun load(context: Any, renreriaBid: RenreriaBid?) {
        // Any non-null bid is logged and ignored. The two load defaults call each other, so an
        // adapter overrides at least one of them.
        if (renreriaBid == null) {
            load(context)
        } else {
            Log.e("renreriaSDK", "The current version of the adapter does not support in-app bidding")
        }
    }

    fun load(context: Any) {
        load(context, null)
    }

    fun show(activity: Activity?)

    fun activityNeededForShow(): Boolean

    fun activityNeededForLoad(): Boolean

    fun readyToShow(): Boolean
    
    fun shouldWaitForAdToDisplay(): Boolean

    fun revenue(): Double? {
        return null
    }

    fun destroy()

}

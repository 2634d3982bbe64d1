// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid

import android.util.Log

object PrebidLogger {
    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}

// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.renreria.sdk.bid.prebid.api.data.InitStatus

object Prebid {
    var isInitialized: Boolean = false
        private set

    // Kept for RenderingSdk, which reads the screen size from it.
    internal var context: Context? = null
        private set

    private val networks = mutableSetOf<AdNetwork>()

    fun addNetwork(network: AdNetwork) {
        networks.add(network)
    }

    /**
     * Keeps the context and reports on the main thread: SUCCEEDED, or FAILED without a context.
     */
    fun initialize(context: Context?, listener: (InitStatus) -> Unit) {
        if (context != null) {
            this.context = context.applicationContext ?: context
            isInitialized = true
        }
        val status = if (isInitialized) InitStatus.SUCCEEDED else InitStatus.FAILED
        Handler(Looper.getMainLooper()).post { listener(status) }
    }
}

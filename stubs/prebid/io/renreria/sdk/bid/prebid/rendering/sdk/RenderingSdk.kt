// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid.rendering.sdk

import io.renreria.sdk.bid.prebid.Prebid

class RenderingSdk private constructor() {
    private val deviceDataManager = DeviceDataManager()

    fun deviceDataManager(): DeviceDataManager = deviceDataManager

    /**
     * Screen size in px from the context kept by Prebid.initialize; 0 before it.
     */
    class DeviceDataManager {
        fun width(): Int = Prebid.context?.resources?.displayMetrics?.widthPixels ?: 0
        fun height(): Int = Prebid.context?.resources?.displayMetrics?.heightPixels ?: 0
    }

    companion object {
        private val instance = RenderingSdk()

        @JvmStatic
        fun getInstance(): RenderingSdk = instance
    }
}

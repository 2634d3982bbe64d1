// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid.rendering.models.openrtb

import io.renreria.sdk.bid.prebid.rendering.models.openrtb.bidRequests.Regs

class OpenRtbBidRequest {
    val app = App()
    var regs: Regs? = null
    var test: Boolean? = null
    var currencies: List<String>? = null

    class App {
        var storeUrl: String? = null
    }
}

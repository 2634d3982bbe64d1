// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid.rendering.networking.parameters

import io.renreria.sdk.bid.prebid.rendering.models.openrtb.OpenRtbBidRequest

class RequestParameters {
    var bidRequest: OpenRtbBidRequest = OpenRtbBidRequest()
}

// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid

class VideoSpec {
    // OpenRTB 2.x protocol and API framework codes.
    enum class Protocol(val value: Int) {
        VAST_2_0(2),
        VAST_3_0(3)
    }

    enum class Api(val value: Int) {
        VPAID_1(1),
        VPAID_2(2),
        MRAID_1(3),
        OMID_1(7)
    }
}

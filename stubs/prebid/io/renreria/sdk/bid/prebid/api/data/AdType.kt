// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid.api.data

enum class AdType {
    BANNER,
    VAST
}

// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid.rendering.networking

class NetworkResult {
    // result is the response body text (the bid response JSON).
    class Response(val result: String?)
}

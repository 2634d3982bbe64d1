// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid.rendering.networking

interface NetworkResponseListener {
    fun onResponse(response: NetworkResult.Response)
    fun onFailure(error: String, responseTime: Long)
    fun onError(exception: Exception, responseTime: Long)
}

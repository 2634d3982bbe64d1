// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid

class VideoParameters(val mimes: List<String>) {
    var minDuration: Int? = null
    var maxDuration: Int? = null
    var startDelay: Int? = null
    var maxBitrate: Int? = null
    var skip: Int? = null
    var linearity: Int? = null
    var size: BannerSize? = null
    var apis: List<VideoSpec.Api> = emptyList()
    var protocols: List<VideoSpec.Protocol> = emptyList()
        private set

    fun setVideoSpecProtocols(protocols: List<VideoSpec.Protocol>) {
        this.protocols = protocols
    }
}

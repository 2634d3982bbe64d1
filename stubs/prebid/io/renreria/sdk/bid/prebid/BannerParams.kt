// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid

class BannerParams {
    var sizes: Set<BannerSize> = emptySet()
    var position: Int? = null
    var placement: String? = null
    var isClosable: Boolean = false
    var isFullScreen: Boolean = false
    var apiFrameworks: IntArray = intArrayOf()
    var deviceWidth: Int = 0
        private set
    var deviceHeight: Int = 0
        private set
    var placementTypes: IntArray = intArrayOf()
        private set

    fun setDeviceSize(width: Int, height: Int) {
        deviceWidth = width
        deviceHeight = height
    }

    fun setPlacementTypes(types: IntArray) {
        placementTypes = types
    }
}

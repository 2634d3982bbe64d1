package io.renreria.sdk.adapters

/**
 * Mutable holder for an ad tag, its eCPM and an in-app bidding flag.
 */
data class AdTagParameters(
    var adTag: String?,
    var ecpm: Double?,
    var inAppBidding: Boolean?
)

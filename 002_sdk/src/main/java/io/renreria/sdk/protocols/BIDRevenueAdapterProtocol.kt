package io.renreria.sdk.protocols

interface BIDRevenueAdapterProtocol {

    /**
     * Returns a map with string keys and values that may be null.
     */
    fun trackingParams(): Map<String, Any?>

}

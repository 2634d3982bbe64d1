package io.renreria.sdk.protocols

interface BIDRevenueAdapterProtocol {

    /**
     * Returns a mutable map with string keys and values that may be null.
     */
    fun trackingParams(): MutableMap<String, Any?>

}

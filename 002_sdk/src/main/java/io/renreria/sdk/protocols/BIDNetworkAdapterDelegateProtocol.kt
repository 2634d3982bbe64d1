package io.renreria.sdk.protocols

import android.content.Context

/**
 * sharedSDK is untyped and may be null, so callers must check and cast it themselves.
 */
interface BIDNetworkAdapterDelegateProtocol {
    /**
     * Returns network sdk instance
     */
    fun sharedSDK(): Any?

    /**
     * Enables testing mode of the network SDK.
     */
    fun enableTesting()

    /**
     * Returns initialization status for network SDK
     */
    fun isInitialized(context: Context): Boolean

    /**
     * starts networkAdapter initialization
     */
    fun initializeSDK(context: Context)

    /**
     * starts networkSDK debugging if needed
     */
    fun enableLogging(context: Context)
}

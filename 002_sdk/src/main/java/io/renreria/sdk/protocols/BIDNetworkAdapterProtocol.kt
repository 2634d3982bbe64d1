package io.renreria.sdk.protocols

/**
 * Completion reports a Boolean result together with an error string that may be null.
 */
interface BIDNetworkAdapterProtocol {

    fun initializationInProgress(): Boolean

    /**
     * Will be operated when initialization starts.
     */
    fun onInitializationStart()

    /**
     * Will be called by the appropriate adapters when initialization completed.
     * @param initialized initialization completion result
     * @param error the error which occurred: initializing the adapter failed
     */
    fun onInitializationComplete(initialized: Boolean, error: String?)
}

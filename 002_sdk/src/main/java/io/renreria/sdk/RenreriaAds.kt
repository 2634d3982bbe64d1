package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.analytics.SessionTracker
import io.renreria.sdk.mediation.NetworkMediator

object RenreriaAds {

    var VERSION: String = "2.2.5"
    internal val TAG = "RenreriaAds"
    internal var networks: NetworkMediator? = null
    internal var config: BIDConfiguration? = null
        private set

    /**
     * Start the SDK with your PubId
     *
     * @param pubid is your account ID.
     * @param config is the object containing options you can set up when starting and initializing the SDK
     * @param context is used to obtain the application context
     */
    @JvmStatic
    fun start(pubid: String?, config: BIDConfiguration, context: Context) {

        // This flag is set only in StartCompletion, once network start has completed.
        if (BIDConfiguration.isSdkInitialized) {
            BIDLog.d(TAG, "SDK already initialized. Initialization will be skipped.")
            return
        }

        // Logging is switched on before the pubid check so that its failure message can be
        // printed.
        if (config.logsEnabled()) {
            BIDLog.enabled = true
        }

        // With a null or empty pubid, nothing is initialized or stored.
        if (pubid.isNullOrEmpty() || pubid == "") {
            BIDLog.d(TAG, "Failed to start Renreria SDK. Error: pubid or config not valid")
            return
        }
        BIDConfiguration.initialize(context.applicationContext)
        BIDConfiguration.setPubId(pubid)
        RenreriaAds.config = config
        // START APP ANALYTICS
        AnalyticsTracker.start(pubid, config)
        // SESSION TRACKER
        SessionTracker.getOrCreate()

        // Networks receive the consent held at this moment. Later changes arrive through consent
        // listeners.
        networks = NetworkMediator().start(config, BIDConsent.getCurrentConsent(), StartCompletion)
    }

    private object StartCompletion : (() -> Unit) {

        override fun invoke() {
            onStarted()
        }

        /**
         * The SDK is marked initialized before SdkEventHub starts the networks.
         */
        fun onStarted() {
            BIDLog.d(TAG, "android | RenreriaAds.start: SDK successfully started")
            BIDConfiguration.setSdkInitialized(true)
            SdkEventHub.startNetworks()
        }
    }

}

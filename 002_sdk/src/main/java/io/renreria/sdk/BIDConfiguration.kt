/*
 * Collects publisher settings before SDK start: test and logging flags, a custom waterfall URL
 * and, per ad network, a NetworkSettings that holds the SDK key and the ad tags. setSDKKey and
 * setAdTag both find or create the single entry for a network id, so they may be called in either
 * order and repeated. The companion holds process-wide state instead: the application context,
 * store URL, publisher id and the initialized and app-stopped flags. Other code reads these flags
 * through its helper methods.
 */
package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.adapters.NetworkSettings
import io.renreria.sdk.utils.ActivityLifecycleTracker

class BIDConfiguration {
    private val TAG = "BIDConfiguration"
    /**
     * Only enableTestMode changes this, and only to true; nothing here switches it back off.
     */
    private var testMode: Boolean = false
    private var logging: Boolean = false
    var waterfallCustomURL: String? = null
        private set
    // One single-entry map per network id
    internal var userNetworksSettings = ArrayList<Map<Int, NetworkSettings>>()


    fun enableTestMode() {
        testMode = true
    }

    fun enableLogging() {
        logging = true
    }

    @Deprecated("This method is deprecated and will be removed in future versions. This method is now enabled by default")
    fun enableInterstitialAds() {

    }

    @Deprecated("This method is deprecated and will be removed in future versions. This method is now enabled by default")
    fun enableRewardedAds() {

    }

    @Deprecated("This method is deprecated and will be removed in future versions. This method is now enabled by default")
    fun enableBannerAds() {

    }

    /**
     * Writes the shared companion storeUrl, so it affects every BIDConfiguration, not just this
     * one.
     */
    fun setStoreUrl(url: String) {
        storeUrl = url
    }

    fun setSDKKey(key: String, networkId: BIDNetworkId, signature: String? = null) {

        if (networkId.currentNetworkId == null) {
            BIDLog.d(TAG, "Set SDKKey failed. networkId is null")
            return
        }

        val id = networkId.currentNetworkId!!
        val isExist = userNetworksSettings.any { it.containsKey(id) }

        // An existing entry is re-initialized in place with the new key and signature rather than
        // duplicated.
        if (isExist) {

            val index = userNetworksSettings.indexOfFirst { it.containsKey(id) }

            if (index != -1) {
                val settings = userNetworksSettings[index][id]

                settings?.initialize(id, key, signature)
            }
            return

        }

        val settings = NetworkSettings()
        settings.initialize(id, key, signature)

        userNetworksSettings.add(mapOf(id to settings))
    }

    fun setAdTag(adTag: String?, secondTag: String?, networkId: BIDNetworkId, adFormat: AdFormat, ecpm: Double, isInAppBidding: Boolean) {
        var adTag = adTag

        if (networkId.currentNetworkId == null) {
            BIDLog.d(TAG, "Set adTag failed. networkId is null")
            return
        }

        val id = networkId.currentNetworkId!!
        val isExist = userNetworksSettings.any { it.containsKey(id) }

        if (isExist) {

            val index = userNetworksSettings.indexOfFirst { it.containsKey(id) }

            if (index != -1) {
                val settings = userNetworksSettings[index][id]

                if (secondTag != null) {
                    // Joins the two tags with "#", so "abc" and "xyz" give "abc#xyz" before it is
                    // passed to addTag.
                    adTag += "#$secondTag"
                }

                // Unlike setSDKKey, this calls addTag on the existing settings rather than
                // initialize.
                settings?.addTag(adTag, adFormat, ecpm, isInAppBidding)
            }
            return

        }

        val settings = NetworkSettings()

        if (secondTag != null) {
            adTag += "#$secondTag"
        }

        settings.addTag(adTag, adFormat, ecpm, isInAppBidding)
        userNetworksSettings.add(mapOf(id to settings))

    }

    fun setWaterfallCustomURL(url: String) {
        waterfallCustomURL = url
    }

    companion object {
        var applicationContext: Context? = null
            private set

        var storeUrl: String? = null
            internal set

        var pubId: String? = null
            private set

        var isSdkInitialized: Boolean = false
            private set

        var isAppStopped: Boolean = false
            private set


        fun initialize(context: Context) {
            // Stores the application context rather than the context passed in.
            applicationContext = context.applicationContext
            ActivityLifecycleTracker(context)
        }

        fun setPubId(pubid: String) {
            this.pubId = pubid
        }

        fun setAppIsStop(appIsStopped: Boolean) {
            isAppStopped = appIsStopped
        }

        fun setSdkInitialized(sdkInitialized: Boolean) {
            isSdkInitialized = sdkInitialized
        }

        fun isNetworkStarted() = isSdkInitialized

        /**
         * Both this and shouldCloseDatabase just report isAppStopped, so setAppIsStop(true) makes
         * both return true.
         */
        fun isRetryDisabled() = isAppStopped

        fun shouldCloseDatabase() = isAppStopped
    }

    internal fun testMode(): Boolean {
        return testMode
    }

    internal fun logsEnabled(): Boolean {
        return logging
    }


}

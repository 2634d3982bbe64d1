/*
 * Wraps a network SDK delegate built by NetworkSdkFactory and keeps one adapter per network id in
 * a companion map for the life of the process. createAdapter copies NetworkSettings into the
 * fields, hands the adapter itself to the factory to get the delegate, registers it for bidding
 * and checks the adapter version. initialize starts the delegate's SDK, and the protocol hooks
 * onInitializationStart and onInitializationComplete drive the shared initializing, initError and
 * pendingInitCallbacks state. addInitCallback either queues a callback for the running start or
 * replays the stored outcome on the main thread.
 */
package io.renreria.sdk.adapters

import android.os.Looper
import android.util.Log
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdapterBidRegistry
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDConsent
import io.renreria.sdk.BIDLog
import io.renreria.sdk.ConsentListener
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol
import io.renreria.sdk.utils.ResultCallbackHolder
import io.renreria.sdk.utils.dispatch_main

// Constructor arguments are not stored; the fields are filled in by createAdapter.
class NetworkAdapter(
    networkId: Int?,
    networkName: String?,
    slug: String?,
    settings: NetworkSettings?
) : BIDNetworkAdapterProtocol {

    var appId: String? = null
    var placementId: String? = null
    var appKey: String? = null
    var networkKey: String? = null
    var networkId: Int? = null
    var interstitialAdTags: ArrayList<AdTagParameters>? = null
    var rewardedAdTags: ArrayList<AdTagParameters>? = null
    var banner320x50AdTags: ArrayList<AdTagParameters>? = null
    var banner300x250AdTags: ArrayList<AdTagParameters>? = null
    var banner728x90AdTags: ArrayList<AdTagParameters>? = null
    var className: String? = null

    private var delegate: BIDNetworkAdapterDelegateProtocol? = null
    var consent: BIDConsent? = null

    private val adapterName = "NetworkAdapter"
    /**
     * Only onInitializationStart sets this and only onInitializationComplete clears it; initialize
     * itself leaves it false until the start hook runs.
     */
    private var initializing = false
    /**
     * Holds the last completion's error. It is null both after success and before any completion,
     * so addInitCallback reports success in either case.
     */
    private var initError: String? = null
    /**
     * Non-null only between onInitializationStart and onInitializationComplete, which flushes and
     * then drops it.
     */
    private var pendingInitCallbacks: ArrayList<ResultCallbackHolder>? = null

    var testingEnabled = false
    var loggingEnabled = false

    data class AdTagParametersForFormat(
        var adTag: String?,
        var ecpm: Double?,
        val inAppBidding: Boolean?,
        val format: AdFormat?
    )

    var settings: NetworkSettings? = null

    /**
     * Returns null only when both lists are null or empty. Otherwise rewarded tags come first,
     * then interstitial, each copied with its format; e.g. two rewarded tags and an empty
     * interstitial list give two entries, both rewarded.
     */
    fun getRewardedAndInterstitialAdTags(): ArrayList<AdTagParametersForFormat>? {
        if (rewardedAdTags.isNullOrEmpty() && interstitialAdTags.isNullOrEmpty()) return null
        val arr = arrayListOf<AdTagParametersForFormat>()
        rewardedAdTags?.forEach {
            arr.add(
                AdTagParametersForFormat(
                    it.adTag,
                    it.ecpm,
                    it.inAppBidding,
                    AdFormat.rewarded
                )
            )
        }
        interstitialAdTags?.forEach {
            arr.add(
                AdTagParametersForFormat(
                    it.adTag,
                    it.ecpm,
                    it.inAppBidding,
                    AdFormat.interstitial
                )
            )
        }
        return arr
    }

    /**
     * Works like the rewarded/interstitial merge, in the order 320x50, 300x250, 728x90, and
     * returns null only when all three lists are null or empty.
     */
    fun getBannerAdTags(): ArrayList<AdTagParametersForFormat>? {
        if (banner320x50AdTags.isNullOrEmpty() && banner300x250AdTags.isNullOrEmpty() && banner728x90AdTags.isNullOrEmpty()) return null
        val arr = arrayListOf<AdTagParametersForFormat>()
        banner320x50AdTags?.forEach {
            arr.add(
                AdTagParametersForFormat(
                    it.adTag,
                    it.ecpm,
                    it.inAppBidding,
                    AdFormat.banner_320x50
                )
            )
        }
        banner300x250AdTags?.forEach {
            arr.add(
                AdTagParametersForFormat(
                    it.adTag,
                    it.ecpm,
                    it.inAppBidding,
                    AdFormat.banner_300x250
                )
            )
        }
        banner728x90AdTags?.forEach {
            arr.add(
                AdTagParametersForFormat(
                    it.adTag,
                    it.ecpm,
                    it.inAppBidding,
                    AdFormat.banner_728x90
                )
            )
        }
        return arr
    }

    fun enableLogging() {
        loggingEnabled = true
    }

    fun enableTesting() {
        testingEnabled = true
    }


    fun getSharedSdk(): Any? {
        return delegate?.sharedSDK()
    }

    /**
     * Without a delegate, this reports a failed completion at once. With a delegate but no
     * application context, nothing is started and no completion is reported.
     */
    fun initialize() {
        val errMsg = "Error not have adapter"
        delegate?.let {
            // isSdkInitialized also registers the consent listeners, so every call that reaches
            // this line repeats that registration.
            if (initializing || isSdkInitialized()) return
            val context = BIDConfiguration.applicationContext
            if (loggingEnabled && context != null)
                it.enableLogging(context)
            if (testingEnabled)
                it.enableTesting()
            if (context != null)
                it.initializeSDK(context)
        } ?: run {
            onInitializationComplete(false, errMsg)
        }
    }

    fun isSdkInitialized(): Boolean {
        runCatching {
            // A delegate that is null or is not a ConsentListener makes this cast throw;
            // runCatching logs it and skips consent setup.
            BIDConsent.addListeners(delegate as ConsentListener)
            consent?.let { BIDConsent.setFirstConsent(it, delegate as ConsentListener) }
        }.onFailure { BIDLog.d(adapterName, "Error add listener for consent") }
        val appContext = BIDConfiguration.applicationContext
        // Gives the delegate's answer only when an application context exists, and false
        // otherwise.
        appContext?.let { return delegate?.isInitialized(appContext) ?: false }
        return false
    }

    override fun initializationInProgress(): Boolean {
        return initializing
    }

    override fun onInitializationStart() {
        initializing = true
        pendingInitCallbacks = arrayListOf()
    }

    override fun onInitializationComplete(success: Boolean, error: String?) {
        // Re-enters on the main thread, so the init state and callback list are changed only
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            dispatch_main { onInitializationComplete(success, error) }
            return
        }
        initializing = false
        initError = error
        // When completion arrives without a prior start, as on the no-delegate path, the list is
        // null and only initError is recorded.
        pendingInitCallbacks?.forEach {
            // As on the replay path below, a success carries no error.
            it.invokeCallback(success, if (success) null else Error(error))
        }
        pendingInitCallbacks = null
    }

    fun addInitCallback(onComplete: (Boolean, Error?) -> Unit): ResultCallbackHolder {
        val holder = ResultCallbackHolder(onComplete)
        // While a start is running, the holder waits for onInitializationComplete. Otherwise the
        // stored result is posted to the main thread, e.g. after a failure with "timeout" a later
        // caller gets false and Error("timeout").
        if (initializing)
            pendingInitCallbacks?.add(holder)
        else
            dispatch_main {
                if (initError != null)
                    holder.invokeCallback(false, Error(initError))
                else
                    holder.invokeCallback(true, null)
            }
        return holder
    }

    companion object {
        /**
         * Minimum adapter version, 2.0, used by isCompatibleVersion.
         */
        private var sdkMajorVersion = 2
        private var sdkMinorVersion = 0
        /**
         * Cache keyed by network id, so repeated createAdapter calls for one id return the same
         * instance.
         */
        private val adaptersById = mutableMapOf<Int, NetworkAdapter>()
        fun getTag(): String {
            return TAG
        }

        fun createAdapter(
            settings: NetworkSettings,
            consent: BIDConsent?
        ): NetworkAdapter? {
            val uid = settings.networkId
            if (uid == null) {
                BIDLog.d(
                    getTag(),
                    "Adapter - ERROR creating adapter ${settings.networkName}. Unsupported UID: $uid"
                )
                return null
            }
            // For a cached id, only appId, appKey and settings are refreshed, and only when the
            // settings are not yet initialized. Tags, key, consent and delegate keep their first
            // values.
            if (adaptersById.containsKey(uid)) {
                if (!settings.isInitialized) {
                    adaptersById[uid]?.appId = settings.networkName
                    adaptersById[uid]?.appKey = settings.slug
                    adaptersById[uid]?.settings = settings
                }
                return adaptersById[uid]
            }
            val adapter = NetworkAdapter(settings.networkId, settings.networkName, settings.slug, settings)
            // Returning null here happens before caching, so a later call for the same id tries
            // again.
            val sdkFactory = NetworkSdkFactory.createFactory(uid)
            if (sdkFactory == null) {
                BIDLog.d(getTag(), "ERROR unknown network id")
                return null
            }
            adapter.appId = settings.networkName
            adapter.networkId = settings.networkId
            adapter.placementId = settings.uid
            adapter.appKey = settings.slug
            adapter.interstitialAdTags = settings.interstitialTags
            adapter.rewardedAdTags = settings.rewardedTags
            adapter.banner320x50AdTags = settings.banner320x50Tags
            adapter.banner300x250AdTags = settings.banner300x250Tags
            adapter.banner728x90AdTags = settings.banner728x90Tags
            adapter.networkKey = settings.key
            adapter.consent = consent
            // className is still null on this fresh adapter, since nothing before this call sets
            // it.
            val networkDelegate =
                sdkFactory.createNetworkAdapter(adapter, adapter.placementId, adapter.className, adapter.networkKey)
            // A null delegate skips bidding registration and the version check, yet the adapter is
            // still cached; its initialize then reports failure.
            networkDelegate?.let {
                AdapterBidRegistry.registerAdapter(settings.networkId)
                val sdkInfo = networkDelegate.sharedSDK()
                val isCompatible = isCompatibleVersion(sdkInfo as? Map<*, *>)
                // An incompatible version is only logged; the adapter is still used and returned.
                if (!isCompatible) {
                    Log.e(
                        "renreriaSDK",
                        "Adapter ${settings.networkName} is not compatible with current version Renreria SDK. Please update to latest version"
                    )
                }
            }
            adapter.delegate = networkDelegate
            adaptersById[uid] = adapter
            return adapter
        }

        /**
         * Compares the first two dotted parts of "adapterVersion" against 2.0. For example, "2.3"
         * gives true, "1.9" gives false and "3.0" gives true. A missing key, a single part such as
         * "3", or a non-numeric part throws, which is caught and gives false.
         */
        fun isCompatibleVersion(sdkInfo: Map<*, *>?): Boolean {
            try {
                if (sdkInfo == null) return false
                val adapterVersion = sdkInfo["adapterVersion"] as String
                val versionParts = adapterVersion.split(".")
                val major = versionParts[0].toInt()
                val minor = versionParts[1].toInt()

                if (major > sdkMajorVersion) return true
                if (major < sdkMajorVersion) return false

                return minor >= sdkMinorVersion
            } catch (e: Exception) {
                BIDLog.d(getTag(), "Error getting adapter version")
            }
            return false
        }

        private val TAG: String = "NetworkAdapter"
    }
}

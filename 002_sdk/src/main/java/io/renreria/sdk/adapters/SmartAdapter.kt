/*
 * SmartAdapter presents one ad network's fullscreen ad, rewarded or interstitial, through the
 * mediation interface. The companion create hands out one adapter per key and format. Each
 * instance first runs the network's SDK init through initSDK, then either asks the network's
 * registered bidding method for a bid or loads a FullscreenAdapter, with a RetryTimer racing the
 * load. A loaded ad waits in currentAd; show moves it to shownAd. onResult later destroys the
 * finished ad's delegate and empties whichever slot still holds it, on the main thread.
 */
package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.AdapterBidRegistry
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.PrebidBidder
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.MediationAd
import io.renreria.sdk.utils.ResultCallbackHolder
import io.renreria.sdk.utils.RetryTimer
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

class SmartAdapter(
    val uid: Int,
    private val rewarded: Boolean,
    val name: String?,
    val adTag: String?,
    val initSDK: ((Boolean, Error?) -> Unit) -> ResultCallbackHolder,
    val slug: String?,
    val price: Double?,
    val placement: String?,
    val adParams: String?,
    val isInAppBidding: Boolean?,
    private val adapterDelegateFactory: NetworkSdkFactory
) : MediationAd, AdapterCallback {

    companion object {
        // Held for the life of the process, so a later create finds the adapter made before.
        private val rewardedCache: MutableMap<String, SmartAdapter> = mutableMapOf()
        /**
         * The two formats are cached apart, so the same key can map to one rewarded and one
         * interstitial adapter.
         */
        private val interstitialCache: MutableMap<String, SmartAdapter> = mutableMapOf()

        fun create(uid: Int, rewarded: Boolean, name: String?, adtag: String?, initSDK: ((Boolean, Error?) -> Unit) -> ResultCallbackHolder, slug: String?, price: Double?, placement: String?, adParams: String?, inAppBidding: Boolean?): SmartAdapter {
            val tag = if(rewarded) "Reward SmartAdapter" else "Full SmartAdapter"
            val cacheRef = if (rewarded) SmartAdapter.rewardedCache else SmartAdapter.interstitialCache
            // Adapters are reused per network uid, ad tag and in-app bidding flag, so a later call with
            // the same triple returns the first adapter even if its name, price, placement or
            // params differ.
            val key = "$uid,$adtag,$inAppBidding"
            cacheRef[key]?.let { return it }

            // When no factory exists for the uid, nothing is cached, so each later create call
            // with that uid looks it up again and throws again.
            val factory = NetworkSdkFactory.createFactory(uid)
            if (factory != null) {
                val adapter = SmartAdapter(uid, rewarded, name, adtag, initSDK, slug, price, placement, adParams, inAppBidding, factory)
                cacheRef[key] = adapter
                return adapter
            }

            BIDLog.d(tag, "ERROR creating interstitial adapter. Adapter SDK not found for UID: $uid")
            throw AdErrors.unknownNetworkIdError
        }
    }

    /**
     * Holds the state of one loadAd call, shared by the init callback, the load callback and the
     * timeout timer. Building it calls createAd, so ad is null when the factory yields no
     * delegate.
     */
    private class LoadState(smartAdapter: SmartAdapter) {
        var ad: FullscreenAdapter? = smartAdapter.createAd()
        var cancelTask: ResultCallbackHolder? = null
        var timeoutTask: RetryTimer? = null
        var loading = false
    }

    /**
     * Starts as a FullscreenAdapter made without a delegate or listener; isIdle asks it isLoading.
     */
    var currentAd: FullscreenAdapter? = FullscreenAdapter()
    var shownAd: FullscreenAdapter? = null

    val logTag = if (rewarded) "Reward SmartAdapter" else "Full SmartAdapter"

    /**
     * Returns null when the factory gives no delegate; otherwise the ad carries the configured
     * price as ecpm and has this adapter registered as its listener.
     */
    private fun createAd(): FullscreenAdapter? {
        val ad = FullscreenAdapter()
        val delegate = adapterDelegateFactory.createFullscreenAdapter(ad, adTag, rewarded, price) ?: return null
        ad.adapterDelegate = delegate
        ad.ecpm = price
        ad.addListener(this)
        return ad
    }

    /**
     * currentAd is set before scheduling, so isIdle, getBid and isAdReady see the new ad while it
     * loads. The network's result is passed on with this adapter's ad tag attached.
     */
    private fun loadAd(ad: FullscreenAdapter?, activity: WeakReference<Activity>?, bid: RenreriaBid?, completion: (Any?, String?, Error?) -> Unit) {
        currentAd = ad
        ad?.scheduleLoad(activity, bid) { loadedAd, loadError -> completion(loadedAd, adTag, loadError) }
    }

    private fun release(ad: FullscreenAdapter?) {
        ad?.reset()
    }

    /**
     * Idle means there is no current ad, or the current ad is not loading.
     */
    private fun isIdle(): Boolean {
        val ad = this.currentAd ?: return true
        return !ad.isLoading()
    }

    fun getTrackingParams(): Map<String, Any>? = currentAd?.trackingParams()

    override fun onResult(target: Any) {
        // The finished ad's delegate is destroyed on the main thread. Its slot is cleared only if it
        // still holds that ad, since a new load or show may have taken the slot by then.
        if (currentAd == target) {
            dispatch_main {
                (target as? FullscreenAdapter)?.destroyDelegate()
                if (currentAd == target) currentAd = null
            }
        }

        if (shownAd == target) {
            dispatch_main {
                (target as? FullscreenAdapter)?.destroyDelegate()
                if (shownAd == target) shownAd = null
            }
        }
    }

    override fun cachePolicy(): CachePolicy = CachePolicy.UseCacheAdDontLoad

    override fun networkId(): Int = uid

    override fun name(): String = name ?: "Unnamed"

    override fun slug(): String = slug ?: "No slug"

    fun getTag(): String? = adTag

    override fun getFormat(): AdFormat = if (rewarded) AdFormat.rewarded else AdFormat.interstitial

    /**
     * A missing price reports as 0.0.
     */
    override fun getPrice(): Double = price ?: 0.0

    override fun getBid(): RenreriaBid? = currentAd?.bid

    override fun requestBid(timeout: Double, bidCompletion: (RenreriaBid?, Error?) -> Unit): RetryTimer? {
        // The timer reports interstitialTimeoutError after timeout. It is returned to the caller
        // and is not cancelled here when a bid arrives.
        val timer = RetryTimer(timeout) { bidCompletion(null, AdErrors.interstitialTimeoutError) }
        var initHolder: ResultCallbackHolder? = null
        initHolder = initSDK { initResult, initError ->
            initHolder ?: return@initSDK

            if (!initResult) {
                bidCompletion(null, initError)
                return@initSDK
            }

            // Clears any earlier bid, so getBid returns null until a new one is stored.
            currentAd?.bid = null

            val biddingMethod = AdapterBidRegistry.findByUid(uid)
            // Bidding needs both an ad tag and an application context; without either, the request
            // fails at once.
            val hasBidParams = adTag != null && BIDConfiguration.applicationContext != null

            if (hasBidParams) {
                val bidder = PrebidBidder(uid)

                if (rewarded) {
                    val rewardedBidMethod = biddingMethod?.rewardedBidMethod
                    if (biddingMethod != null && rewardedBidMethod != null) {
                        rewardedBidMethod(
                            BIDConfiguration.applicationContext!!, bidder, adTag, placement, adParams, AdFormat.rewarded, bidCompletion
                        )
                    }
                } else {
                    val interstitialBidMethod = biddingMethod?.interstitialBidMethod
                    if (!rewarded && biddingMethod != null && interstitialBidMethod != null) {
                        interstitialBidMethod(
                            BIDConfiguration.applicationContext!!, bidder, adTag, placement, adParams, AdFormat.interstitial, bidCompletion
                        )
                    }
                }
            } else {
                bidCompletion(null, Error("$name The bidding error is missing adtag or format."))
            }
        }

        return timer
    }

    /**
     * Only one load runs at a time. After init succeeds the ad is loaded while the timer counts
     * down. Whichever finishes first reports, and the other finds its LoadState field cleared and
     * returns without calling completion.
     */
    override fun loadAd(timeout: Double, adListener: Any?, activity: WeakReference<Activity>?, bid: RenreriaBid?, adInfo: AdInfo?, completion: (Any?, String?, Error?) -> Unit) {
        if (!isIdle()) {
            BIDLog.d(logTag, "IGNORE load Interstitial ad. Another ad is already loading")
            completion(null, adTag, AdErrors.ignoreLoadFullscreenError)
            return
        }

        val loadState = LoadState(this)

        adInfo?.setAdTag(adTag)
        adInfo?.setAd(loadState.ad)

        loadState.ad?.adInfo = adInfo

        loadState.cancelTask = initSDK { initResult, initError ->
            loadState.cancelTask ?: return@initSDK

            if (!initResult) {
                loadState.timeoutTask?.cancelTimer()
                loadState.timeoutTask = null
                completion(loadState.ad, adTag, initError)
                return@initSDK
            }

            // If scheduling the load throws, the error goes to completion and loading stays false.
            try {
                loadAd(loadState.ad, activity, bid) { _, loadedTag, loadError ->
                    loadState.loading = false
                    // The timeout nulls loadState.ad, so a network result that arrives after it is
                    // dropped here.
                    loadState.ad ?: return@loadAd

                    loadState.timeoutTask?.cancelTimer()
                    loadState.timeoutTask = null

                    if (loadError != null) {
                        completion(loadState.ad, loadedTag, loadError)
                        return@loadAd
                    }
                    completion(loadState.ad, loadedTag, null)
                }
            } catch(e: Error) {
                completion(loadState.ad, adTag, e)
                return@initSDK
            }

            // Marks the load as in flight, so a timeout resets the ad before reporting.
            loadState.loading = true
        }

        // On timeout, the pending init callback is cleared and the ad is taken out of LoadState.
        // An ad that became ready still counts: if isReadyToShow is true, completion gets it with
        // no error.
        loadState.timeoutTask = RetryTimer(timeout) { _ ->
            loadState.timeoutTask ?: return@RetryTimer

            loadState.cancelTask?.clearCallback()
            loadState.cancelTask = null

            if (loadState.loading) {
                release(loadState.ad)
            }

            val ad = loadState.ad
            loadState.ad = null

            if (ad?.isReadyToShow() == true) {
                completion(ad, adTag, null)
            } else {
                BIDLog.d(logTag, "FAILED to load fullscreen ad with timeout")
                completion(ad, adTag, AdErrors.interstitialTimeoutError)
            }
        }
    }

    override fun isAdReady(): Boolean {
        val ad = currentAd ?: return false
        return ad.isReadyToShow()
    }

    override fun getInAppBiddingFlag(): Boolean? {
        // A null flag is logged as an error and passed on as null.
        if (isInAppBidding == null) {
            BIDLog.e(logTag, "For the current adTag:$adTag the in-app bidding format could not be determined. It will be skipped.")
            return null
        }
        return isInAppBidding
    }

    /**
     * Only the current ad's delegate is destroyed; shownAd is left as it is.
     */
    override fun destroy() {
        currentAd?.destroyDelegate()
    }

    override fun isExpired(): Boolean {
        // Without a current ad this reports not expired; otherwise the ad's shouldWaitForDisplay
        // decides.
        val ad = currentAd ?: return false
        return ad.shouldWaitForDisplay()
    }

    override fun show(activity: WeakReference<Activity>?, adListener: Any?, adInfo: AdInfo?, completion: ((Any?, Boolean?, Error?) -> Unit)?) {
        if (isAdReady()) {
            // forget the smart loader's ad and move it to the shown ad slot,
            // then complete the method invocation
            val ad = currentAd
            shownAd = ad
            currentAd = null

            if (ad != null) {
                try {
                    ad.show(adListener, activity?.get(), adInfo, completion)
                } catch(error: Error) {
                    BIDLog.d(logTag, "show failed to start. $error")
                    shownAd = null
                    throw error
                }
            }
        } else {
            BIDLog.d(logTag, "show failed. not ready")
            // An ad that is not ready is reported by throwing adNotReadyError, not through
            // completion.
            throw AdErrors.adNotReadyError
        }
    }
}

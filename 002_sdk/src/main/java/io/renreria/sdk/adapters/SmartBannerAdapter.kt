/*
 * Mediates one standard-size banner ad through a network SDK, with the companion factory keeping
 * one adapter per format and key. Each load runs initSDK first and then starts a fresh
 * BannerAdapter, while a RetryTimer races it. Both paths share a LoadState and report through the
 * same completion, and whichever finishes first clears the other's handle so the loser does
 * nothing. A shown ad moves from currentAd to showingAd, and onResult clears those references on
 * the main thread.
 */
package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.AdapterBidRegistry
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDFullscreenDelegate
import io.renreria.sdk.BIDLog
import io.renreria.sdk.NetworkSdkFactory
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.PrebidBidder
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.MediationAd
import io.renreria.sdk.protocols.BIDBannerEventDelegate
import io.renreria.sdk.utils.ResultCallbackHolder
import io.renreria.sdk.utils.RetryTimer
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

/**
 * SmartAdapter for a Banner ad. Wrapper around unique banners (320x50, 300x250, 728x90) to handle each in a simpler way.
 */
class
SmartBannerAdapter(
    val uid: Int, val bannerFormat: AdFormat, val name: String?, val adTag: String?,
    val initSDK: (initSdkCompletion: (initSuccess: Boolean, initError: Error?) -> Unit) -> ResultCallbackHolder?,
    val slug: String?, val price: Double?, val extraData: String?, val bidPayload: String?, val inAppBidding: Boolean?,
    val adapterDelegateFactory: NetworkSdkFactory
) : MediationAd, AdapterCallback {

    companion object Factory {
        /**
         * One cache map per format, held for the life of the process, so a later getOrCreate
         * finds the adapter made before.
         */
        private val cache320x50: MutableMap<String, SmartBannerAdapter> = mutableMapOf()
        private val cache300x250: MutableMap<String, SmartBannerAdapter> = mutableMapOf()
        private val cache728x90: MutableMap<String, SmartBannerAdapter> = mutableMapOf()
        /** Create or return existing adapter for a given adapterId and standard banner format. */
        fun getOrCreate(
            uid: Int, bannerFormat: AdFormat, name: String?, adTag: String?, initSDK: (initSdkCompletion: (initSuccess: Boolean, initError: Error?) -> Unit) -> ResultCallbackHolder?,
            slug: String?, price: Double?, extraData: String?, bidPayload: String?, inAppBidding: Boolean?
        ): SmartBannerAdapter {
            // Any format that is neither 320x50 nor 300x250 falls to the 728x90 label and cache,
            // whatever it is.
            val logTag = when {
                bannerFormat.isBanner_320x50 -> "Banner 320x50 SmartAdapter"
                bannerFormat.isBanner_300x250 -> "Banner 300x250 SmartAdapter"
                else -> "Banner 728x90 SmartAdapter"
            }
            val bannerCache = when {
                bannerFormat.isBanner_320x50 -> cache320x50
                bannerFormat.isBanner_300x250 -> cache300x250
                else -> cache728x90
            }
            // The key joins uid, adTag and inAppBidding as text, so uid 5 with a null tag and flag
            // true gives "5,null,true". Name, price, slug, extraData and bidPayload are not in the
            // key, so a cached adapter keeps the values it was first built with.
            var adapter = bannerCache.get("${uid},${adTag},${inAppBidding}")
            if (adapter != null) return adapter
            // When the uid has no network factory, nothing is cached and the call throws, so every
            // later call for that key tries again.
            val factory = NetworkSdkFactory.createFactory(uid)
            if (factory != null) {
                var adapter = SmartBannerAdapter(uid, bannerFormat, name, adTag, initSDK, slug, price, extraData, bidPayload, inAppBidding, factory)
                bannerCache.put("${uid},${adTag},${inAppBidding}", adapter)
                return adapter
            } else {
                BIDLog.d(logTag, "ERROR creating banner adapter. Adapter SDK not found for UID: ${uid}")
                throw AdErrors.unknownNetworkIdError
            }
        }
    }

    // Holds the state of a single load call, so each call gets its own. Its ad comes from newAd
    // when the state is built, and can be null when the network gives no banner delegate.
    class LoadState(adapter: SmartBannerAdapter) {
        var ad = adapter.newAd()
        var cancelTask: ResultCallbackHolder? = null
        var timeoutTask: RetryTimer? = null
        var loading = false
    }

    val logTag = when {
        bannerFormat.isBanner_320x50 -> "Banner 320x50 SmartAdapter"
        bannerFormat.isBanner_300x250 -> "Banner 300x250 SmartAdapter"
        else -> "Banner 728x90 SmartAdapter"
    }
    // Starts as a bare BannerAdapter with no delegate or listener, not one built by newAd.
    var currentAd: BannerAdapter? = BannerAdapter()
    var showingAd: BannerAdapter? = null

    // Returns null when the network factory yields no delegate. Otherwise it registers this
    // adapter as listener, so the ad's results reach onResult.
    private fun newAd(): BannerAdapter? {
        val ad = BannerAdapter()
        val delegate = adapterDelegateFactory.createBannerAdapter(ad, adTag, this.bannerFormat, price)
        if (delegate != null) {
            ad.delegate = delegate
            ad.ecpm = price
            ad.addListener(this)
        } else {
            return null
        }
        return ad
    }

    private fun cancelLoad(ad: BannerAdapter?) {
        ad?.resetLoadState()
    }

    private fun loadAd(
        ad: BannerAdapter?,
        activity: Activity?,
        bid: RenreriaBid?,
        completion: (loadResult: Any?, networkName: String?, loadError: Error?) -> Unit,
    ) {
        // currentAd is set before starting, so canLoad, isAdReady and getBid already see the new
        // ad.
        this.currentAd = ad
        // The error is always wrapped in a new Error, even when none occurred, so the completion
        // gets a non-null Error whose message may be null. Callers therefore test
        // loadError?.message.
        ad?.tryStartLoad(activity, bid) { loadResult, error ->
            completion.invoke(loadResult, this.adTag, Error(error?.message))
        }
    }

    // Loading is allowed when there is no current ad, or when it is not loading.
    private fun canLoad(): Boolean = currentAd?.isLoading()?.not() ?: true

    override fun networkId(): Int = uid
    override fun name(): String = name ?: "Unnamed"
    override fun slug(): String = slug ?: "No slug"
    fun adTag(): String? = adTag
    override fun getFormat(): AdFormat? = bannerFormat
    // A null flag is logged as an error and returned as null.
    override fun getInAppBiddingFlag(): Boolean? {
        return if (this.inAppBidding == null) {
            BIDLog.e(logTag, "For the current adTag:${adTag} the in-app bidding format could not be determined. It will be skipped.")
            null
        } else {
            this.inAppBidding
        }
    }

    override fun cachePolicy() = CachePolicy.UseCacheAdElseLoad

    // Reports the current ad's waitForShow state, and false when there is no current ad.
    override fun isExpired(): Boolean = this.currentAd?.waitForShow() ?: false

    override fun getPrice(): Double = price ?: 0.0

    override fun getBid(): RenreriaBid? = this.currentAd?.bid

    override fun isAdReady() = this.currentAd?.isAdReady ?: false

    override fun loadAd(
        timeout: Double, adListener: Any?, activity: WeakReference<Activity?>?, bid: RenreriaBid?, adInfo: AdInfo?, completion: (info: Any?, networkName: String?, loadError: Error?) -> Unit
    ) {
        // A second load while the current ad is still loading is refused with an ignore error.
        if (!this.canLoad()) {
            BIDLog.d(logTag, "IGNORE load banner ad. Another ad is already loading")
            completion.invoke(null, this.adTag, AdErrors.ignoreLoadFullscreenError)
            return
        }
        val loadState = LoadState(this)
        adInfo?.setAdTag(this.adTag)
        // adListener must be a WeakReference. This unchecked cast throws for anything else, null
        // included.
        val listenerRef = adListener as WeakReference<*>
        val fullscreenDelegate = WeakReference(listenerRef.get() as? BIDFullscreenDelegate)
        loadState.ad?.eventDelegate = WeakReference(listenerRef.get() as? BIDBannerEventDelegate)
        loadState.ad?.adInfo = adInfo
        // The init callback acts only while cancelTask is set, and the timeout clears it. An init
        // result arriving after the timeout is therefore dropped.
        loadState.cancelTask = this.initSDK { initSuccess, initError ->
            loadState.cancelTask?.let {
                if (!initSuccess) {
                    loadState.timeoutTask?.cancelTimer()
                    loadState.timeoutTask = null
                    completion.invoke(loadState.ad, this.adTag, initError)
                } else {
                    try {
                        // This callback completes only while loadState.ad is set. Once the timeout
                        // has nulled the ad, a late load result is ignored.
                        loadAd(loadState.ad, activity?.get(), bid) { loadResult, networkName, loadError ->
                            loadState.loading = false
                            if (loadState.ad != null) {
                                loadState.timeoutTask?.cancelTimer()
                                loadState.timeoutTask = null
                                if (loadError?.message != null) {
                                    completion.invoke(loadState.ad, networkName, loadError)
                                } else {
                                    completion.invoke(loadState.ad, networkName, null)
                                }
                            }
                        }
                        // The flag tells the timeout path that a started load must be cancelled.
                        loadState.loading = true
                    } catch (error: Error) {
                        completion.invoke(loadState.ad, this.adTag, error)
                    }
                }
            }
        }
        // The timer callback acts only while timeoutTask is set. Both the init-failure path and
        // the load callback null it, so a timer firing after a finished load does nothing.
        loadState.timeoutTask = RetryTimer(timeout) {
            loadState.timeoutTask?.let {
                loadState.cancelTask?.clearCallback()
                loadState.cancelTask = null
                if (loadState.loading) {
                    cancelLoad(loadState.ad)
                }
                val ad = loadState.ad
                // Nulling the ad here makes any later load callback skip its completion.
                loadState.ad = null
                // An ad that became ready by the deadline is still reported as a success.
                if (ad?.isAdReady == true) {
                    completion.invoke(ad, this.adTag, null)
                } else {
                    BIDLog.d(logTag, "FAILED to load banner ad with timeout")
                    completion.invoke(ad, this.adTag, AdErrors.interstitialTimeoutError)
                }
            }
        }
    }

    fun getTrackingParams(): Map<String, Any?>? = this.currentAd?.trackingParams()

    override fun requestBid(timeout: Double, bidCompletion: (bid: RenreriaBid?, error: Error?) -> Unit): RetryTimer? {
        // Returned to the caller, who must cancel it. It reports a timeout error through the same
        // bidCompletion the bid itself uses.
        val timeoutTimer = RetryTimer(timeout) {
            bidCompletion.invoke(null, AdErrors.interstitialTimeoutError)
        }
        var initHolder: ResultCallbackHolder? = null
        initHolder = this.initSDK { initSuccess, initError ->
            initHolder?.let {
                if (!initSuccess) {
                    bidCompletion.invoke(null, initError)
                } else {
                    // Clears the previous bid before a new one is requested.
                    this.currentAd?.bid = null
                    // If no bidding method is registered for the uid, nothing here calls
                    // bidCompletion, and only the timer will report.
                    val biddingMethod = AdapterBidRegistry.findByUid(this.uid)
                    if (this.adTag != null && BIDConfiguration.applicationContext != null) {
                        val bidder = PrebidBidder(this.uid)
                        biddingMethod?.bannerBidMethod?.invoke(BIDConfiguration.applicationContext!!, bidder, this.adTag, this.extraData, this.bidPayload, bannerFormat, bidCompletion)
                    } else {
                        bidCompletion.invoke(null, Error("$name The bidding error is missing adtag or format."))
                    }
                }
            }
        }
        return timeoutTimer
    }

    // Only the showing ad is released. A loaded but unshown currentAd is left alone.
    override fun destroy() {
        this.showingAd?.releaseAd()
    }

    // When an ad reports its result, the matching reference is cleared on the main thread, unless
    // a newer ad has taken the slot by then.
    override fun onResult(target: Any) {
        if (this.currentAd == target) {
            dispatch_main {
                if (currentAd == target) currentAd = null
            }
        }
        if (this.showingAd == target) {
            dispatch_main {
                if (showingAd == target) showingAd = null
            }
        }
    }

    // The ad moves to showingAd and currentAd is cleared before showAd runs. If showAd throws,
    // showingAd is reset too, so that ad is held by neither slot and cannot be shown again.
    override fun show(viewController: WeakReference<Activity?>?, adListener: Any?, adInfo: AdInfo?, completion: ((delegate: Any?, displayed: Boolean?, error: Error?) -> Unit)?) {
        if (this.isAdReady()) {
            val ad = this.currentAd
            this.showingAd = ad
            this.currentAd = null
            if (ad != null) {
                try {
                    ad.showAd(completion)
                } catch (showError: Error) {
                    BIDLog.d(logTag, "show failed to start. $showError")
                    this.showingAd = null
                    throw showError
                }
            }
        } else {
            BIDLog.d(logTag, "show failed. not ready")
            // Callers must check isAdReady first, or handle this thrown error.
            throw AdErrors.adNotReadyError
        }
    }
}

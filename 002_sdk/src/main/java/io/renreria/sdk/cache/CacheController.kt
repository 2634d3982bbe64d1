/*
 * Keeps ads of one mediation waterfall cached and repeats the caching on an exponential backoff
 * timer. start creates the timer, registers for waterfall changes and SDK messages, and runs a
 * first pass; stop undoes all of this. Each pass sorts the showables through WaterfallBidder and
 * hands them to a new AdCache, whose completion records the top ad and reschedules the timer.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.CacheListener
import io.renreria.sdk.MessageListener
import io.renreria.sdk.SdkEventHub
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.bid.WaterfallBidder
import io.renreria.sdk.mediation.AdapterStateListener
import io.renreria.sdk.mediation.MediationAd
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.utils.ExponentialBackoff
import java.lang.ref.WeakReference

/**
 *  The class responsible for caching ads of a mediation waterfall and rescheduling the caching with backoff
 */
internal class CacheController(
    private val waterfall: Waterfall,
    private val ownerId: String,
    private val bidCachingDelegate: WeakReference<CacheListener>
) : AdapterStateListener, MessageListener {

    /**
     * Non-null only between start and stop, so it also serves as the started flag that makes
     * repeated start calls do nothing.
     */
    var cacheTimer: ExponentialBackoff? = null
    /**
     * Top ad reported by the last finished pass; until a pass finishes, the first showable is
     * checked instead.
     */
    private var topItem: MediationAd? = null

    private val logTag = "${waterfall.format.name()} CacheController"

    /**
     * Only the latest job is kept, and it is cancelled before a new pass and on stop.
     */
    private var currentCacheJob: AdCache? = null

    /**
     * Called by owner controller to start caching ads.
     */
    fun start() {
        if (cacheTimer == null) {
            cacheTimer = ExponentialBackoff { cacheAds() }
            this.waterfall.addListener(this)
            SdkEventHub.addStateListener(this)
            cacheAds()
        }
    }

    /**
     * Called by owner controller to cancel all current cache jobs.
     */
    fun stop() {
        currentCacheJob?.cancel()
        cacheTimer?.cancelTimer()
        cacheTimer = null
        SdkEventHub.removeStateListener(this)
        this.waterfall.removeListener(this)
    }

    fun cacheAds() {
        // Returns without touching the timer, so nothing retries until a waterfall change calls
        // cacheAds again.
        if (waterfall.showables.isEmpty()) {
            BIDLog.d(logTag, "[] - EMPTY waterfall. Skip caching. Will not retry")
            return
        }

        // Skip caching while the top item is already ready
        val top = topItem
        if ((top == null && waterfall.showables.firstOrNull()?.isAdReady() == true) || top?.isAdReady() == true) {
            // The timer keeps running so readiness is checked again later instead of reloading a
            // ready ad now.
            cacheTimer?.reschedule(true)
            BIDLog.d(logTag, "[${waterfall.uid}] - TOP ready. IGNORE caching. Will retry cache in ${cacheTimer?.delay} sec")
            return
        }

        // Limit concurrent caching if waterfall is single
        val maxConcurrent = if (AdCache.isSingleConcurrent(waterfall.showables.toTypedArray())) 1 else 2
        BIDLog.d(logTag, "[${waterfall.uid}] - START. Max Concurrent: $maxConcurrent")
        currentCacheJob?.cancel()
        WaterfallBidder().runWaterfall(waterfall.showables) { wfSorted: Array<MediationAd>, bid: BiddingModel? ->
            currentCacheJob = AdCache(null, waterfall.format, ownerId, wfSorted, bid, this.bidCachingDelegate, maxConcurrent, 1) { cachedCount: Int, topAd: MediationAd? ->
                topItem = topAd
                // Retry is false only for an empty waterfall. With the top ad not ready, it
                // follows the first showable whose inAppBiddingFlag is false: ready gives true,
                // not ready gives false.
                var retry = true
                if (waterfall.showables.isEmpty()) {
                    retry = false
                } else if (topAd != null && topAd.isAdReady()) {
                    retry = true
                } else if (waterfall.showables.isNotEmpty()) {
                    // Here retry depends on whether the first showable with inAppBiddingFlag ==
                    // false is ready.
                    retry = waterfall.showables.filter { it.inAppBiddingFlag == false }.firstOrNull()?.isAdReady() == true
                }

                // When retries are disabled by configuration, a finished pass never reschedules
                // the timer.
                if (!BIDConfiguration.isRetryDisabled()) {
                    cacheTimer?.reschedule(retry)
                }
                val suffix = if (cacheTimer != null) "" else "not"
                BIDLog.d(logTag, "FINISH caching with cached count: $cachedCount. Will $suffix retry cache in ${cacheTimer?.delay} sec")
            }
        }
    }

    override fun onStateChange(wf: Waterfall) {
        // restart caching when the waterfall changes
        cacheAds()
    }

    override fun onMessage(state: String) {
        // Only the timer is paused or resumed here; a running AdCache job and the listeners stay
        // as they are.
        if (state == "stop") {
            cacheTimer?.cancelTimer()
        } else if (state == "resume") {
            cacheTimer?.reschedule(true)
        }
    }

}

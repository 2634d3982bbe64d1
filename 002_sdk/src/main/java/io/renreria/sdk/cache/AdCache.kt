/*
 * Loads a fixed, ordered list of mediation ads with at most maxConcurrent loads at once, and stops
 * starting new loads once maxCached have loaded in this run or an already ready ad is reached.
 * Construction starts the run: init calls start, which calls cacheNext, and each load callback
 * calls cacheNext again inside dispatch_main. The pending and inProgress lists and loadedCount
 * drive the whole run. When nothing is pending or in progress, finish settles the in-app bid win
 * or loss, closes the waterfall log and the analytics session, and calls completion once. cancel
 * stops the run without ever calling completion.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDLog
import io.renreria.sdk.CacheListener as BidCachingDelegate
import io.renreria.sdk.analytics.AdSession
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.logs.WaterfallLog
import io.renreria.sdk.mediation.MediationAd
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.protocols.BIDRevenueAdapterProtocol
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * completion receives loadedCount, the loads that succeeded in this run, and the last cacheable
 * that loaded successfully, or null if none did.
 */
internal class AdCache(
    val listener: CacheListener?,
    val format: AdFormat,
    val suffix: String?,
    val cacheables: Array<MediationAd>,
    var bidResult: BiddingModel?,
    val bidCachingDelegate: WeakReference<BidCachingDelegate>,
    val maxConcurrent: Int,
    val maxCached: Int,
    val completion: (countCached: Int, lastCached: MediationAd?) -> Unit
) {
    /**
     * A fresh id per instance. Its first three characters appear in logTag, and the full id goes
     * to the logger, the analytics session and each AdInfo.
     */
    val loadSessionId: String = UUID.randomUUID().toString()
    private val waterfallId: String = Waterfall.joinSlugs(cacheables)
    private val labelSuffix = if (suffix == null) "" else ":$suffix"

    private val inProgress = mutableListOf<MediationAd>()
    /**
     * Keeps the order of cacheables as the load order. Entries are taken from the front and
     * removed as they are started, skipped or cut off.
     */
    private val pending = cacheables.toMutableList()
    private val logTag = "${format.name()}$labelSuffix Cache[${loadSessionId.take(3)}:${waterfallId}]"
    private val logger = WaterfallLog(loadSessionId, Waterfall.collectNetworkIds(pending.toTypedArray()), waterfallId, "")

    // Created on first use, with every cacheable of the run
    private val analytics by lazy {
        AdSession.FACTORY.create(
            loadSessionId,
            Waterfall.collectNetworkIds(cacheables),
            waterfallId,
            format.slug()
        )
    }

    val loadTimeout: Double = 15.0

    /**
     * Set only by stopCaching. Once true, cacheNext, load callbacks, finish and cancel do nothing
     * further.
     */
    var stopped: Boolean = false
    /**
     * True when maxCached was reached while entries were still pending. finish then reports the
     * run as successful and adds a skip-all event.
     */
    var limitReached = false
    /**
     * Counts only loads that succeeded in this run. Ads that were already ready are not counted
     * here, though cachedCacheables includes them.
     */
    var loadedCount = 0
    private var lastCacheable: MediationAd? = null

    init {
        BIDLog.d(logTag, "CREATED with Cacheables Count: " + cacheables.size + "; maxCC: " + maxConcurrent + "; maxC: " + maxCached)
        start()
    }

    /**
     * Checks every cacheable's current readiness on each access, so the result includes ads made
     * ready before this run.
     */
    val cachedCacheables: ArrayList<MediationAd>
        get() {
            val cached = ArrayList<MediationAd>()
            for (c in cacheables) {
                if (c.isAdReady()) {
                    cached.add(c)
                }
            }
            BIDLog.d(logTag, "cachedCachabels Count: " + cached.size)
            return cached
        }

    /**
     * Total number of cacheable that successfully loaded
     */
    val cachedCount: Int
        get() {
            // The getter builds the list twice, once for the log line and once for the result.
            BIDLog.d(logTag, "cachedCount Count: " + cachedCacheables.size)
            return cachedCacheables.size
        }

    private fun start() {
        BIDLog.d(
            logTag,
            "START Caching with Max Concurent: $maxConcurrent; Max Cached: $maxCached; Pending: $pending"
        )
        cacheNext()
    }

    private fun cacheNext() {
        if (stopped) {
            BIDLog.d(logTag, "IGNORE next cacheable. Caching is not active")
            return
        }
        // Returns with entries still pending. A later load callback calls cacheNext again to fill
        // the freed slot.
        if (inProgress.size >= maxConcurrent) {
            BIDLog.d(logTag, "IGNORE next cacheable. Max Concurent Caching Limit reached")
            return
        }
        // The limit only cuts off pending entries, so loads already running still complete and can
        // push loadedCount above maxCached. Example: with maxCached 1, maxConcurrent 2 and
        // cacheables A, B, C, A and B start. A loads, the next cacheNext clears C, and finish runs
        // after B's callback.
        if (loadedCount >= maxCached && pending.size > 0) {
            limitReached = true
            BIDLog.d(logTag, "IGNORE next cacheable. Max Cached Limit reached")
            pending.clear()
        } else {
            val takesLastPending = pending.size == 1
            val cacheable = pending.firstOrNull()

            if (cacheable != null) {
                pending.remove(cacheable)
                var index = cacheables.indexOf(cacheable) + 1
                // A ready entry ends the queue. Nothing after it is loaded, and it is not added to
                // loadedCount.
                if (cacheable.isAdReady()) {
                    BIDLog.d(logTag, "__[" + index + "] /" + cacheable.networkId() + '.' + cacheable.name() + "/__ IGNORE. Previously cached ad found.")
                    pending.clear()
                } else if (cacheable.cachePolicy() == CachePolicy.LoadAdDontCache) {
                    logger.logSkip(cacheable.networkId(), CacheStatus.NotCacheable)
                    analytics.addSkipNotCacheableEvent(cacheable.networkId())
                    BIDLog.d(logTag, "__[" + index + "] /" + cacheable.networkId() + '.' + cacheable.name() + "/__ SKIPED. Ad not cacheable")
                    listener?.onCacheSkipped(this, cacheable)
                } else {
                    BIDLog.d(logTag, "__[" + index + "] /" + cacheable.networkId() + '.' + cacheable.name() + "/__ START")
                    inProgress.add(cacheable)
                    val analyticsStarted = analytics.startLoadEvent(cacheable.networkId())
                    val reporter = logger.createStartEvent(cacheable.networkId())

                    val info = AdInfo(format).apply {
                        setLoadSessionId(this@AdCache.loadSessionId)
                        setWaterfallId(this@AdCache.waterfallId)
                        setNetworkId(cacheable.networkId())
                    }
                    // The bid goes only to the cacheable that equals bidResult.ad. Every other
                    // load gets null.
                    val bidItem: RenreriaBid? = if (bidResult?.ad == cacheable) bidResult?.bid else null
                    cacheable.loadAd(loadTimeout, null, bidCachingDelegate.get()?.activity, bidItem, info) { ad, adTag, error ->
                        if (!stopped) {
                            info.setAdTag(adTag)
                            info.setAd(ad)
                            (ad as? BIDRevenueAdapterProtocol)?.trackingParams()?.run {
                                analyticsStarted.addParams(this)
                            }
                            reporter.reportError(error)
                            analytics.completeLoadEvent(analyticsStarted, error)

                            bidCachingDelegate.get()?.finishCaching(info, error)
                            index = cacheables.indexOf(cacheable) + 1
                            if (error != null) {
                                BIDLog.d(logTag, "__[" + index + "] /" + cacheable.networkId() + '.' + cacheable.name() + "/__ Did FAILED to load ad with error: " + error.message)
                            } else {
                                BIDLog.d(logTag, "__[" + index + "] /" + cacheable.networkId() + '.' + cacheable.name() + "/__ Did load ad")
                                // Holds the most recent success in completion order, which need
                                // not be the highest-placed entry.
                                loadedCount++
                                lastCacheable = cacheable
                            }
                            // The slot is freed before the cacheNext below, so that call can start
                            // another load.
                            inProgress.remove(cacheable)
                            index = cacheables.indexOf(cacheable) + 1
                            BIDLog.d(logTag, "__[" + index + "] /" + cacheable.networkId() + '.' + cacheable.name() + "/__ END")
                            // Checked again before posting, so no listener call or further step is
                            // queued once the run is stopped.
                            if (!stopped) {
                                dispatch_main {
                                    if (error == null) {
                                        listener?.onCacheLoaded(this, info, cacheable)
                                    } else {
                                        listener?.onCacheFailed(this, info, cacheable, error)
                                    }
                                    cacheNext()
                                }
                            }
                        }
                    }
                }
            }

            if (takesLastPending) {
                BIDLog.d(logTag, "END Queue Reached. No more cacheables left to cache")
            }
        }
        // Recursing fills the remaining concurrent slots in one pass, ending at the maxConcurrent
        // check or when the queue empties. With nothing pending and nothing loading, the run ends
        // here. Otherwise the last load's callback ends it later.
        if (pending.isNotEmpty()) {
            cacheNext()
        } else {
            if (inProgress.isEmpty()) {
                finish()
            }
        }
    }

    private fun finish() {
        if (stopped) {
            BIDLog.d(logTag, "IGNORE finish caching. Caching is already finished")
            return // finished already, protecting from twice call
        }
        // Marking the run stopped first makes any late callback a no-op.
        stopCaching()

        val cached = mutableListOf<MediationAd>()
        for (c in cacheables) {
            if (c.isAdReady()) {
                cached.add(c)
            }
        }
        // The winner is the first ready entry with inAppBiddingFlag true. Top is the first entry, in
        // any state, with inAppBiddingFlag false.
        val winner = cached.firstOrNull { it.inAppBiddingFlag == true }
        val top = cacheables.firstOrNull { it.inAppBiddingFlag == false }
        // If the first ready entry is the bidding winner, it wins against top's price. Otherwise a
        // higher-placed ready ad outranked it, so the bid is reported lost and the winner is
        // destroyed. With no winner, neither call happens.
        if (cached.firstOrNull() == winner) {
            winner?.bid?.onWin(top?.price, top?.name())
        } else {
            winner?.bid?.onLose(top?.price, top?.name(), winner.bid?.price, winner.name())
            winner?.destroy()
        }
        BIDLog.d(logTag, "END Caching. Number of Cached: " + cachedCount)
        // Hitting maxCached counts as success even though some entries were never tried. Otherwise
        // success means at least one entry is ready.
        if (limitReached) {
            logger.logEnd()
            logger.setFinished(true)
            analytics.addSkipAllEvent()
            analytics.finish(true)
        } else {
            logger.setFinished(cachedCacheables.isNotEmpty())
            analytics.finish(cachedCacheables.isNotEmpty())
        }
        // Called at most once, because finish returns early once stopped is set.
        completion(loadedCount, lastCacheable)
    }

    private fun stopCaching() {
        BIDLog.d(logTag, "STOP Caching with Pending: " + pending.size + "; InProgress: " + inProgress.size)
        stopped = true
        inProgress.clear()
        pending.clear()
    }

    /**
     * Ends the analytics session as unsuccessful. Neither finish nor completion runs, and later
     * load callbacks are ignored.
     */
    fun cancel() {
        if (stopped) return
        stopCaching()
        analytics.cancel()
        analytics.finish(false)
        logger.logEnd()
    }

    val isTopCached: Boolean
        get() {
            val status: Boolean
            if (cacheables.isEmpty()) {
                status = false
                BIDLog.d(logTag, "isTopCached: $status")
                return status
            }
            // Only the first entry counts, whether it loaded in this run or earlier.
            status = cacheables[0].isAdReady()
            BIDLog.d(logTag, "isTopCached: $status")
            return status
        }

    companion object {
        /**
         * True for zero or one entries.
         */
        fun isSingleConcurrent(cacheables: Array<MediationAd>) = cacheables.size <= 1

        /**
         * Checks entries in order and returns true at the first ready one.
         */
        fun hasCached(cacheables: Array<MediationAd>): Boolean {
            for (adapter in cacheables) {
                if (adapter.isAdReady()) {
                    BIDLog.d("Cache", "hasCached: true")
                    return true
                }
            }
            BIDLog.d("Cache", "hasCached: false")
            return false
        }
    }
}

/*
 * Shows one ad by walking a mediation waterfall in order until an entry displays. show copies the
 * waterfall into a remaining list and passes it to showFromWaterfall, which removes the head entry
 * and asks showAd to take it from cache or load it. Any failure records an error and recurses on
 * what is left. Once an entry is obtained it is shown, and finishShow records the outcome, closes
 * the analytics session and the log, and calls the stored completion once with the errors and the
 * slugs of the entries tried.
 */
package io.renreria.sdk.mediation

import android.app.Activity
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdFormat
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDLog
import io.renreria.sdk.analytics.AdSession
import io.renreria.sdk.bid.BiddingModel
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.logs.ErrorReporter
import io.renreria.sdk.logs.WaterfallLog
import io.renreria.sdk.protocols.BIDRevenueAdapterProtocol
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.UUID

internal class WaterfallShowController(var waterfall: Array<MediationAd>, var bid: BiddingModel?, val format: AdFormat, val subtag: String?)
{
    /**
     * Passed unchanged as the timeout of every loadAd call made by showAd.
     */
    val timeout = 10.0
    val waterfallId = Waterfall.joinSlugs(waterfall)
    val showSessionId = UUID.randomUUID().toString()
    /**
     * Example: subtag "home" gives ":home" and null gives no suffix, so the tag carries the format
     * name, the suffix, the first three characters of the session id and the waterfall id.
     */
    val tagSuffix: String = if(subtag == null) "" else ":$subtag"
    private val tag: String = "${format.name()}$tagSuffix Show[${showSessionId.take(3)}:$waterfallId]"

    /**
     * Set by finishShow; success holds the outcome passed to that call.
     */
    var finished: Boolean = false
    var success = false

    private var errors: MutableList<Error> = ArrayList()

    /**
     * Lets the show callback reach an ErrorReporter that is assigned only after mediatable.show
     * returns; if the callback runs before then, log is still null and nothing is reported.
     */
    internal class LogHolder {
        internal var log: ErrorReporter? = null
    }

    private var analyticsSession: AdSession? = null

    private val logger: WaterfallLog = WaterfallLog(showSessionId, Waterfall.collectNetworkIds(waterfall), waterfallId, format.slug())


    fun show(showDelegate: Any, reference: WeakReference<Activity>? = null, completion: ((success: Boolean, errors: Array<Error>, showedFrom: MediationAd?, failIds: String?) -> Unit)) {
        BIDLog.d(tag, "show started")

        // Stored rather than passed down, so finishShow can invoke it and clear it from any depth
        // of the recursion.
        this.completion = completion

        // A copy is passed because showFromWaterfall removes entries from the list, while
        // waterfall itself stays intact for index lookups and for the tried list in finishShow.
        showFromWaterfall(ArrayList(waterfall.toList()), showDelegate, reference)
    }


    var completion: ((success: Boolean, errors: Array<Error>, showedFrom: MediationAd?, failIds: String?) -> Unit)? = null

    /**
     * A null error is stored as a SUCCESS marker carrying the network id, so every call adds one
     * entry to errors.
     */
    fun addError(error: Error?, networkId: Int) {
        if(error != null) {
            errors.add(error)
        } else {
            errors.add(Error("SUCCESS $networkId"))
        }
    }

    private fun finishShow(success: Boolean, showedFrom: MediationAd?, remaining: ArrayList<MediationAd>) {
        this.finished = true
        this.success = success

        analyticsSession?.finish(success)
        logger.setFinished(success)

        if(!success) {
            BIDLog.d(tag, "No mediatable ready to be displayed")
        }

        this.completion?.let {
            // networks that were already tried, i.e. not left in the remaining list
            val tried: ArrayList<MediationAd> = ArrayList()
            // Entries absent from remaining were tried, including the one just shown, since it was
            // removed before showing. Example: with waterfall A, B, C, if A fails and B shows,
            // remaining is C, so tried is A, B and their slugs are joined.
            waterfall.forEach {
                if(!remaining.contains(it)) {
                    tried.add(it)
                }
            }

            it(success, errors.toTypedArray(), showedFrom, Waterfall.joinSlugs(tried.toTypedArray()))
        }

        // Clearing completion makes any later finishShow call skip notifying, so the caller is
        // told at most once.
        this.completion = null
    }

    fun showFromWaterfall(remaining: ArrayList<MediationAd>, showDelegate: Any, reference: WeakReference<Activity>? = null) {
        // showDelegate must be a WeakReference: the cast throws ClassCastException otherwise, and
        // it smart-casts the value for the calls below.
        showDelegate as WeakReference<*>

        if(remaining.isEmpty()) {
            BIDLog.d(tag, "No networks to continue")
            finishShow(false, null, remaining)
            return
        }

        // Removing the head mutates the shared remaining list, so each recursive call sees only
        // the entries not yet tried.
        val mediatable = remaining.removeAt(0)
        val waterfallIndex = waterfall.indexOf(mediatable)

        val loadSuffix = if(mediatable.cachePolicy() == CachePolicy.UseCacheAdDontLoad) "" else " or load"

        BIDLog.d(tag, "Will get ad from cache __$waterfallIndex, ${mediatable.name()} $loadSuffix")

        val adinfo = AdInfo(format)
        adinfo.setShowSessionId(showSessionId)
        adinfo.setWaterfallId(waterfallId)
        adinfo.setNetworkId(mediatable.networkId())

        showAd(mediatable, reference, showDelegate, adinfo) { success, error ->
            if(!success) {
                val actionName = if(mediatable.cachePolicy() == CachePolicy.UseCacheAdDontLoad) " get ad from cache" else " load ad"

                BIDLog.d(tag, "__[$waterfallIndex] ${mediatable.name()} Failed to$actionName: ${error?.message}")

                addError(error, mediatable.networkId())

                // Failures that arrive synchronously recurse directly, so stack depth can grow
                // with the number of entries.
                showFromWaterfall(remaining, showDelegate, reference)

                return@showAd
            }

            BIDLog.d(tag, "__[$waterfallIndex] /${mediatable.name()}/ Have ${if(mediatable.cachePolicy() == CachePolicy.UseCacheAdDontLoad) "cached" else "loaded"} ad")

            val adIsExpired = mediatable.isExpired()

            // showAd assigns analyticsSession before it invokes this callback, so the value is set
            // here.
            val event = analyticsSession!!.startShowEvent(mediatable.networkId())

            val logHolder = LogHolder()

            BIDLog.d(tag, "Will show ad $waterfallIndex, ${mediatable.name()}")

            // When isExpired returns false, show gets no callback and success is reported as soon
            // as show returns without throwing. Otherwise the outcome arrives through the
            // callback.
            val localError: Error? = if(!adIsExpired) {
                try {
                    mediatable.show(reference, showDelegate, adinfo, null)
                    null
                } catch(e: Error) {
                    e
                }
            } else {
                try {
                    mediatable.show(reference, showDelegate, adinfo) { adObj, success, error ->
                        val params = (adObj as? BIDRevenueAdapterProtocol)?.trackingParams()
                        params?.let {
                            event.addParams(params)
                        }
                        analyticsSession?.completeShowEvent(event, error)

                        logHolder.log?.reportError(error)

                        if (error != null) {
                            BIDLog.d(tag, "FAILED to show $waterfallIndex, ${mediatable.name()}, ${error.localizedMessage}")

                            addError(error, mediatable.networkId())

                            // After an error, the callback's success flag picks the path: true
                            // moves on to the next entry, while false ends the whole show as
                            // failed.
                            if (success) {
                                showFromWaterfall(remaining, showDelegate, reference)
                            } else {
                                finishShow(false, null, remaining)
                            }
                            return@show
                        }

                        BIDLog.d(tag, "Did show $waterfallIndex, ${mediatable.name()}")

                        finishShow(true, mediatable, remaining)
                    }
                    null
                } catch(e: Error) {
                    e
                }
            }

            // Only throwables of type Error thrown by show are caught; other exceptions propagate
            // to the caller.
            if(localError != null) {
                this.logger.logLoadError(mediatable.networkId(), localError)

                this.addError(localError, mediatable.networkId())

                this.showFromWaterfall(remaining, showDelegate, reference)
            } else if(!adIsExpired) {
                this.analyticsSession?.addShowEvent(mediatable.networkId(), null)
                this.logger.logPause(mediatable.networkId())

                finishShow(true, mediatable, remaining)
            } else {
                // On the callback path, the end-event reporter is created after show returns and
                // is handed to the callback through logHolder.
                logHolder.log = this.logger.createEndEvent(mediatable.networkId())
            }
        }
    }

    fun showAd(showable: MediationAd, reference: WeakReference<Activity>? = null, showDelegate: Any? = null, info: AdInfo?, completion: (success: Boolean, error: Error?) -> Unit) {
        // A new session is created on each call and replaces the one from the previous entry.
        analyticsSession = AdSession.FACTORY.create(showSessionId, Waterfall.collectNetworkIds(waterfall), waterfallId, format.slug())

        val adReady = showable.isAdReady()

        // There are three cases. A ready ad whose policy is not LoadAdDontCache is taken from
        // cache. A not-ready ad under UseCacheAdDontLoad fails with adNotReadyError without
        // loading. Everything else is loaded, including a ready ad under LoadAdDontCache.
        if(adReady && showable.cachePolicy() != CachePolicy.LoadAdDontCache) {
            logger.logRequest(showable.networkId())
            analyticsSession?.addGetFromCacheEvent(showable.networkId(), null)
            completion(true, null)
        } else if(!adReady && showable.cachePolicy() == CachePolicy.UseCacheAdDontLoad) {
            val error = AdErrors.adNotReadyError

            logger.logError(showable.networkId(), error)
            analyticsSession?.addGetFromCacheEvent(showable.networkId(), error)

            completion(false, error)
        } else {
            val reporter = logger.createStartEvent(showable.networkId())
            val event = analyticsSession?.startLoadEvent(showable.networkId())

            try {
                // The bid is passed only to the network it was made for. The load counts as a
                // success when there is no localError.
                showable.loadAd(timeout, showDelegate, reference, if(bid?.ad == showable) bid?.bid else null, info) { adObj, _, localError ->
                    reporter.reportError(localError)

                    (adObj as? BIDRevenueAdapterProtocol)?.let { adapter ->
                        if(event != null) {
                            adapter.trackingParams().let {
                                event.addParams(it)
                            }
                        }
                    }

                    analyticsSession?.completeLoadEvent(event, localError)

                    completion(localError == null, localError)
                }
            } catch(e: Error) {
                // A loadAd that throws an Error is reported like a failed load, so the waterfall
                // continues with the next entry.
                analyticsSession?.completeLoadEvent(event, e)

                reporter.reportError(e)

                completion(false, e)
            }
        }
    }

    internal companion object {
        /**
         * Returns true if any entry could still produce an ad, either because its policy allows
         * loading or because it is already ready. Example: two UseCacheAdDontLoad entries where
         * only the second is ready return true on the second. An empty waterfall returns false.
         */
        internal fun hasReady(waterfall: Array<MediationAd>): Boolean {
            for (ad in waterfall) {
                if(ad.cachePolicy() != CachePolicy.UseCacheAdDontLoad || ad.isAdReady()) {
                    return true
                }
            }

            return false
        }
    }
}

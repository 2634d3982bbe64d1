/*
 * Models one ad-lifecycle step as an analytics event. A companion factory stamps the action,
 * network, elapsed time and an equal start and end time, logs the event, and returns it. Callers
 * may then attach an error, an end time or extra parameters before calling buildParams.
 * buildParams merges the getParams output with session and waterfall context, then adds the extra
 * parameters. The same fields drive toString, so a logged line and the tracked parameters describe
 * the same state.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.BIDLog
import io.renreria.sdk.mediation.Waterfall
import java.util.Date

/**
 * Ad-lifecycle event (cache/load/show/click/...) with its timing, network and outcome.
 */
internal class AdLifecycleEvent : BaseEvent() {
    /**
     * Set only by create; on an instance built directly it stays null, and durationSeconds then
     * measures from zero.
     */
    private var startTime: Long? = null
    private var endTime: Long? = null
    var error: Throwable? = null
    var networkId: Int? = null
    var action: AdEvent? = null
    /**
     * Allocated on the first addParams call and applied last in buildParams.
     */
    private var extraParams: MutableMap<String, Any?>? = null

    fun recordError(error: Throwable) {
        this.error = error
    }

    fun markEnded(time: Long) {
        endTime = time
    }

    val durationSeconds: Double
        get() {
            // No end time means a duration of 0.0; for example, a start of 1000 ms and an end of
            // 2500 ms give 1.5 seconds.
            val end = endTime ?: return 0.0
            val start = startTime ?: 0L
            return (end - start).toDouble() / 1000
        }

    val isImmediate: Boolean
        get() = startTime != null && startTime == endTime

    override fun getParams(): MutableMap<String, Any> {
            // LinkedHashMap keeps insertion order, so parameters appear in the order they are
            // added here and in buildParams.
            val params = LinkedHashMap<String, Any>()
            params.put("duration", this.durationSeconds)
            params.put("immediate", isImmediate)
            // Network keys are added only when a network is known.
            networkId?.let {
                params.put("network.uid", it)
                params.put("network.slug", Waterfall.networkSlug(it).lowercase())
            }
            // Any recorded error sets ok to 0, and its message fills both error keys; a missing
            // message becomes an empty string.
            if (error != null) {
                params.put("ok", 0)
                params.put("error.code", error?.message.orEmpty())
                params.put("error", error?.message.orEmpty())
            } else {
                params.put("ok", 1)
            }
            return params
    }

    fun buildParams(
        sessionId: String,
        sessionName: String,
        sessionTime: Double,
        waterfallUids: Array<Int>,
        wfID: String,
        formatName: String,
    ): Map<String, Any> {
        val networkId = this.networkId
        // Position of the network in the waterfall, or -1 when the network is unknown or absent
        // from it; for uids [7, 3, 9] and network 3 this is 1.
        val waterfallIndex = if (networkId != null) waterfallUids.indexOf(networkId) else -1
        val result = this.getParams()

        result.put("waterfall.id", wfID)
        result.put("waterfall", waterfallUids.contentToString())
        result.put("session.id", sessionId)
        result.put("ad.format", formatName)
        result.put("session.name", sessionName)
        result.put("session.time", sessionTime)
        // The index is always sent as a string, with the text "null" standing for -1.
        result.put("waterfall.index", (if (waterfallIndex == -1) "null" else waterfallIndex).toString())

        // Extra parameters go last, so they override same-named keys above; entries with null
        // values are skipped rather than removing a key.
        extraParams?.forEach { (key, value) -> value?.let { result[key] = it } }
        return result
    }

    fun addParams(param: Map<String, Any?>) {
        // A later call with the same key replaces the earlier value.
        if (extraParams == null) extraParams = LinkedHashMap()
        extraParams?.putAll(param)
    }

    override fun toString(): String {
        val suffix = if (isImmediate) "" else " in %.1fs".format(durationSeconds)
        // Lazy, so the network slug is looked up only by branches that print it; a null network is
        // passed as 0.
        val name by lazy { Waterfall.networkSlug(networkId ?: 0) }
        val errorText = error?.message.orEmpty()

        return when (action) {
            AdEvent.Show -> if (error != null) "\uD83D\uDFE5 %.1f %s show ad failed%s : %s".format(elapsedTime, name, suffix, errorText)
            else "\uD83D\uDFE9 %.1f %s shown%s".format(elapsedTime, name, suffix)

            AdEvent.Load -> if (error != null) "\uD83D\uDFE5 %.1f %s load ad failed%s : %s".format(elapsedTime, name, suffix, errorText)
            else "\uD83D\uDFE9 %.1f %s loaded%s".format(elapsedTime, name, suffix)

            AdEvent.SkipAll -> "\uD83D\uDFE9 %.1f all skipped : max_cached limit".format(elapsedTime)

            AdEvent.SkipAdReady -> if (error != null) "\uD83D\uDFE5 %.1f %s skip %s failed%s : %s".format(elapsedTime, name, "ready ad", suffix, errorText)
            else "\uD83D\uDFE9 %.1f %s skipped %s %s".format(elapsedTime, name, "ready ad", suffix)

            AdEvent.SkipNotCacheable -> if (error != null) "\uD83D\uDFE5 %.1f %s skip %s failed%s : %s".format(elapsedTime, name, "not_cacheable ad", suffix, errorText)
            else "\uD83D\uDFE9 %.1f %s skipped %s %s".format(elapsedTime, name, "not_cacheable ad", suffix)

            AdEvent.GetFromCache -> if (error != null) "\uD83D\uDFE5 %.1f %s get ad from cache failed%s : %s".format(elapsedTime, name, suffix, errorText)
            else "\uD83D\uDFE9 %.1f %s get ad from cache%s".format(elapsedTime, name, suffix)

            AdEvent.Cancel -> "\uD83D\uDFE8 %.1f cancelled".format(elapsedTime)

            AdEvent.Click -> "%.1f %s clicked%s".format(elapsedTime, name, suffix)

            else -> ""
        }
    }

    companion object {
        /**
         * Both skip actions map to null, so create passes null to setName for them.
         */
        fun actionName(action: AdEvent): String? = when (action) {
            AdEvent.Load -> "load"
            AdEvent.Show -> "show"
            AdEvent.Click -> "click"
            AdEvent.Cancel -> "cancel"
            AdEvent.SkipAll -> "skip-all"
            AdEvent.GetFromCache -> "get_from_cache"
            AdEvent.SkipNotCacheable -> null
            AdEvent.SkipAdReady -> null
        }

        /**
         * Start and end are set to the same wall-clock millisecond, so a fresh event is immediate
         * with a duration of 0.0 until markEnded moves the end.
         */
        fun create(action: AdEvent, networkId: Int?, elapsedTime: Double): AdLifecycleEvent {
            val event = AdLifecycleEvent()
            event.setName(actionName(action))
            event.startTime = Date().time
            event.endTime = event.startTime
            event.networkId = networkId
            event.action = action
            event.elapsedTime = elapsedTime
            // Logging happens before callers can add an error or end time, so the logged text
            // reflects only the initial state.
            BIDLog.d("Event", event.toString())
            return event
        }

        fun load(networkId: Int?, elapsedTime: Double): AdLifecycleEvent = create(AdEvent.Load, networkId, elapsedTime)

        fun show(networkId: Int?, elapsedTime: Double): AdLifecycleEvent = create(AdEvent.Show, networkId, elapsedTime)

        fun click(networkId: Int?, elapsedTime: Double): AdLifecycleEvent = create(AdEvent.Click, networkId, elapsedTime)

        fun cancel(elapsedTime: Double): AdLifecycleEvent = create(AdEvent.Cancel, null, elapsedTime)

        fun skipAll(elapsedTime: Double): AdLifecycleEvent = create(AdEvent.SkipAll, null, elapsedTime)

        fun getFromCache(networkId: Int?, elapsedTime: Double): AdLifecycleEvent = create(AdEvent.GetFromCache, networkId, elapsedTime)

        fun skipAdReady(networkId: Int?, elapsedTime: Double): AdLifecycleEvent = create(AdEvent.SkipAdReady, networkId, elapsedTime)

        fun skipNotCacheable(networkId: Int?, elapsedTime: Double): AdLifecycleEvent = create(AdEvent.SkipNotCacheable, networkId, elapsedTime)
    }
}

/*
 * Records the timed lifecycle events of one ad load or show session across the networks of a
 * waterfall and sends them to AnalyticsTracker. Each add or complete method stamps an event with
 * the seconds elapsed since startTime, appends it to events, and reports it at once with the
 * session's identifiers. finish then stamps endTime and tracks one summary, which toParams builds
 * from the events grouped per network, under the name chosen by trackerType. Events from
 * startLoadEvent and startShowEvent stay out of the list until the matching complete call, so
 * events ends up in completion order rather than start order.
 */
package io.renreria.sdk.analytics

import java.util.Date

/**
 * Holds one ad session's events, each stamped in seconds since startTime. Build it through the
 * FACTORY methods so that the start time and waterfall data are set.
 */
internal class AdSession {

    // Identifiers and metadata
    private var sessionId: String? = null
    /**
     * Set only by create. While it is null, report passes null params to AnalyticsTracker.
     */
    private var waterfallUids: Array<Int>? = null
    private var wfId: String? = null
    private var formatName: String? = null
    /**
     * create leaves this null and createLoad or createShow sets it. While it is null, getTypeName
     * returns null and finish tracks nothing.
     */
    private var trackerType: SessionTrackerType? = null

    // Timing and events
    private var startTime: Double = 0.0
    /**
     * This stays 0.0 until finish runs, so describe and getDuration give a real span only after
     * finish.
     */
    private var endTime: Double = 0.0
    private var events: MutableList<AdLifecycleEvent> = mutableListOf()

    // State flags
    private var ok: Boolean = false
    /**
     * Set by cancel and sent as the "cancelled" summary value. The add methods never check it, so
     * events can still be added after a cancel.
     */
    private var cancelled: Boolean = false

    // -----------------------------
    // Computed properties
    // -----------------------------
    fun getTypeName(): String? {
        return when (trackerType) {
            SessionTrackerType.BIDSessionTrackerType_Load -> "cache.session"
            SessionTrackerType.BIDSessionTrackerType_Show -> "show.session"
            else -> null
        }
    }

    /**
     * Each call stamps endTime again and sends another summary, so calling it twice reports the
     * session twice.
     */
    fun finish(success: Boolean) {
        ok = success
        // The result is in epoch seconds with a millisecond fraction, e.g. a clock of 1500 ms
        // gives 1.5.
        endTime = System.currentTimeMillis() / 1000.0

        getTypeName()?.let { typeName ->
            AnalyticsTracker.track(typeName, toParams())
        }
    }

    fun describe(): String {
        val status = if (ok) "succeeded" else "failed"
        val flag = if (ok) "\uD83D\uDFE9" else "\uD83D\uDFE5"
        // The duration is shown to one decimal place in the default locale, e.g. 2.34 gives " in
        // 2.3s".
        val durationStr = "%.1fs".format(getDuration()).let { " in $it" }

        val sb = StringBuilder()
        // The header holds the flag, start time, waterfall id, type name and outcome. One indented
        // line per event follows, in list order.
        sb.append("${LogFormat.getSeparator()}$flag $startTime $wfId ${getTypeName()} $status$durationStr\n")

        for (ev in events) {
            sb.append("${LogFormat.getSeparator()}  $ev\n")
        }

        return sb.toString()
    }

    // -----------------------------
    // Event logging helpers
    // -----------------------------
    fun addSkipAllEvent() {
        // skipAll(elapsedTime)
        val ev = AdLifecycleEvent.skipAll(getElapsedTime())
        events.add(ev)
        report(ev)
    }

    fun addSkipNotCacheableEvent(networkId: Int) {
        // skipNotCacheable(networkId, elapsedTime)
        val ev = AdLifecycleEvent.skipNotCacheable(networkId, getElapsedTime())
        events.add(ev)
        report(ev)
    }

    fun addGetFromCacheEvent(networkId: Int, error: Throwable?) {
        // getFromCache(networkId,time) + recordError when error != null
        val ev = AdLifecycleEvent.getFromCache(networkId, getElapsedTime())
        if (error != null) {
            // The error is attached before the event is stored, so toParams counts this attempt as
            // NoCached rather than HasCached.
            ev.recordError(error)
        }
        events.add(ev)
        report(ev)
    }

    fun addLoadEvent(networkId: Int, error: Throwable?) {
        // load(networkId,time) + recordError when error != null
        val ev = AdLifecycleEvent.load(networkId, getElapsedTime())
        if (error != null) {
            ev.recordError(error)
        }
        events.add(ev)
        report(ev)
    }

    fun addShowEvent(networkId: Int, error: Throwable?) {
        // show(networkId,time) + recordError when error != null
        val ev = AdLifecycleEvent.show(networkId, getElapsedTime())
        if (error != null) {
            ev.recordError(error)
        }
        events.add(ev)
        report(ev)
    }

    fun addClickEvent(networkId: Int, parameters: Map<String, Any>) {
        // click(networkId,time) + addParams
        val ev = AdLifecycleEvent.click(networkId, getElapsedTime())
        ev.addParams(parameters)
        events.add(ev)
        report(ev)
    }

    /**
     * The returned event is not stored yet. It joins the session only when passed to completeLoadEvent
     * or completeShowEvent.
     */
    fun startLoadEvent(networkId: Int): AdLifecycleEvent {
        // load(networkId, getElapsedTime())
        return AdLifecycleEvent.load(networkId, getElapsedTime())
    }

    /**
     * A null event is ignored. Otherwise the error, if any, is recorded and markEnded gets the
     * current epoch milliseconds before the event joins the list and is reported.
     */
    fun completeLoadEvent(eventObj: AdLifecycleEvent?, error: Throwable?) {
        if (eventObj != null) {
            if (error != null) {
                eventObj.recordError(error)
            }
            eventObj.markEnded(Date().getTime())
            events.add(eventObj)
            report(eventObj)
        }
    }

    fun startShowEvent(networkId: Int): AdLifecycleEvent {
        // show(networkId, getElapsedTime())
        return AdLifecycleEvent.show(networkId, getElapsedTime())
    }

    /**
     * Follows the same steps as completeLoadEvent, for an event returned by startShowEvent.
     */
    fun completeShowEvent(eventObj: AdLifecycleEvent?, error: Throwable?) {
        if (eventObj != null) {
            if (error != null) {
                eventObj.recordError(error)
            }
            eventObj.markEnded(Date().getTime())
            events.add(eventObj)
            report(eventObj)
        }
    }

    /**
     * Unlike the add methods, this also raises the cancelled flag. The cancel event itself is
     * appended and reported like any other.
     */
    fun cancel() {
        // Append a session event when session ends/cancelled
        val eventObj = AdLifecycleEvent.cancel(getElapsedTime())
        events.add(eventObj)
        cancelled = true
        report(eventObj)
    }

    // -----------------------------
    // Parameters aggregation
    // -----------------------------
    fun toParams(): Map<String, Any> {
        val params = HashMap<String, Any>()

        // A null wfId becomes the text "null" through Kotlin's nullable toString. The same holds
        // for the ids below.
        params["waterfall.id"] = wfId.toString()

        try {
            // contentToString also accepts a null array and returns "null". An array of 3 and 7
            // gives "[3, 7]".
            params["waterfall"] = waterfallUids.contentToString()
        } catch (e: Throwable) {
            params["waterfall"] = ""
        }

        params["session.id"] = sessionId.toString()
        params["ad.format"] = formatName.toString()
        params["ok"] = ok.toString()
        params["cancelled"] = cancelled.toString()

        // Group events by networkId
        val byNetwork = mutableMapOf<Int, MutableList<AdLifecycleEvent>>()
        for (event in events) {
            // Events that have no network id are left out of the per-network summary.
            val nid = event.networkId ?: continue
            byNetwork.getOrPut(nid) { mutableListOf() }.add(event)
        }

        // Build summary per network
        for ((networkId, eventGroup) in byNetwork) {
            var totalDuration = 0.0
            val statuses = mutableListOf<String>()

            for (event in eventGroup) {
                when (event.action) {
                    AdEvent.GetFromCache -> {
                        statuses.add(if (event.error != null) "NoCached" else "HasCached")
                        totalDuration += event.durationSeconds
                    }
                    AdEvent.Load -> {
                        statuses.add(if (event.error != null) "LoadError" else "Loaded")
                        totalDuration += event.durationSeconds
                    }
                    AdEvent.Show -> {
                        statuses.add(if (event.error != null) "ShowError" else "Shown")
                        totalDuration += event.durationSeconds
                    }
                    AdEvent.Click -> {
                        statuses.add("Click")
                        totalDuration += event.durationSeconds
                    }
                    else -> {
                        // Ignore other events
                    }
                }
            }

            params["$networkId.status"] = statuses.joinToString(".")
            // The other values are strings, but the duration is stored as a Double.
            params["$networkId.duration"] = totalDuration
        }

        return params
    }

    // -----------------------------
    // Duration calculations
    // -----------------------------
    fun getElapsedTime(): Double {
        // Gives the seconds since create ran, e.g. a startTime of 100.0 and a clock of 102.5 s
        // give 2.5. Every event's timestamp comes from here.
        return (System.currentTimeMillis() / 1000.0) - startTime
    }

    fun getDuration(): Double {
        return endTime - startTime
    }

    // -----------------------------
    // Analytics reporting
    // -----------------------------
    private fun report(event: AdLifecycleEvent) {
        // Params are built from the event with the session's ids and the current elapsed time. If
        // waterfallUids is null they stay null, and track still runs.
        val params = waterfallUids?.let {
            event.buildParams(
                sessionId.toString(),
                getTypeName().toString(),
                getElapsedTime(),
                it,
                wfId.toString(),
                formatName.toString()
            )
        }

        // Events whose getName returns null are stored but never tracked.
        event.getName()?.let { trackingKey ->
            AnalyticsTracker.track(trackingKey, params)
        }
    }

    // -----------------------------
    // Factory / Static-like methods
    // -----------------------------
    companion object FACTORY {

        /**
         * startTime is stamped now, so elapsed times count from this call. trackerType stays null,
         * which leaves getTypeName null and makes finish send no summary.
         */
        fun create(
            sessionId: String,
            waterfallUids: Array<Int>,
            wfId: String,
            formatName: String
        ): AdSession {
            val session = AdSession()
            session.startTime = System.currentTimeMillis() / 1000.0
            session.sessionId = sessionId
            session.waterfallUids = waterfallUids
            session.wfId = wfId
            session.formatName = formatName
            session.events = mutableListOf()
            return session
        }

        fun createLoad(
            sessionId: String,
            waterfallUids: Array<Int>,
            wfId: String,
            formatName: String
        ): AdSession {
            val session = create(sessionId, waterfallUids, wfId, formatName)
            // Selects the "cache.session" name for the summary that finish sends.
            session.trackerType = SessionTrackerType.BIDSessionTrackerType_Load
            return session
        }

        fun createShow(
            sessionId: String,
            waterfallUids: Array<Int>,
            wfId: String,
            formatName: String
        ): AdSession {
            val session = create(sessionId, waterfallUids, wfId, formatName)
            // Selects the "show.session" name for the summary that finish sends.
            session.trackerType = SessionTrackerType.BIDSessionTrackerType_Show
            return session
        }
    }
}

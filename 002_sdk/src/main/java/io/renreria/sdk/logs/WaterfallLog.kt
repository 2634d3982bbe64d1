package io.renreria.sdk.logs

import io.renreria.sdk.cache.CacheStatus

// The logging hooks below are intentionally no-ops.
class WaterfallLog(val sessionId: String, val counts: Array<Int>?,  val waterfallId: String, val slug: String) {
    fun logRequest(position: Int) {
    }

    fun logError(position: Int, error: Error) {
    }

    /**
     * Render and impression hooks still return a new ErrorReporter each call, so callers always
     * receive a non-null reporter.
     */
    fun createStartEvent(position: Int): ErrorReporter  {
        return ErrorReporter()
    }

    fun createEndEvent(position: Int): ErrorReporter {
        return ErrorReporter()
    }

    fun logLoadError(position: Int, error: Error) {
    }

    fun logPause(position: Int) {
    }

    fun setFinished(finished: Boolean) {}

    fun logStart() {}

    fun logEnd() {}

    fun logSkip(position: Int, skipReason: CacheStatus) {}
}

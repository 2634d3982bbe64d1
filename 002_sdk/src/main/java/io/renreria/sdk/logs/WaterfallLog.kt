/*
 * Gives waterfall code a log object whose constructor values are kept as public properties, while
 * its own methods ignore them and every arguments they receive.
 */
package io.renreria.sdk.logs

import io.renreria.sdk.cache.CacheStatus

// The logging hooks below are intentionally no-ops.
class WaterfallLog(val sessionId: String, val networkIds: Array<Int>?,  val waterfallId: String, val slug: String) {
    fun logRequest(networkId: Int) {
    }

    fun logError(networkId: Int, error: Error) {
    }

    /**
     * Builds a new ErrorReporter on each call, so start and end events never share an instance.
     */
    fun createStartEvent(networkId: Int): ErrorReporter  {
        return ErrorReporter()
    }

    fun createEndEvent(networkId: Int): ErrorReporter {
        return ErrorReporter()
    }

    fun logLoadError(networkId: Int, error: Error) {
    }

    fun logPause(networkId: Int) {
    }

    fun setFinished(finished: Boolean) {}

    fun logStart() {}

    fun logEnd() {}

    fun logSkip(networkId: Int, skipReason: CacheStatus) {}
}

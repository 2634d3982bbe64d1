/*
 * Defines the base for analytics providers, which queue events with track and send them with
 * flush. The companion factory picks the concrete provider from a numeric type code. It returns
 * null when the type, token, secret or SDK configuration is missing, or when the code is unknown.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.RenreriaAds

abstract class AnalyticsEvent(val type: Int?, val token: String, val endpoint: String?, val secret: String?, val flags: Set<EventChannel>?) {

    fun isTransient() = true

    abstract fun track(eventName: String?, params: Map<String, Any?>?)
    abstract fun flush(onResult: (String) -> Unit)

    companion object Factory {

        private val cache: MutableMap<Int, AnalyticsEvent> = mutableMapOf()

        fun create(type: Int?, token: String?, endpoint: String?, secret: String?, flags: Set<EventChannel>?): AnalyticsEvent? {
            if(type === null || token === null || RenreriaAds.config === null || secret === null) return null
            cache[type]?.let { return it }

            val event = when (type) {
                1 -> MixpanelTracker(type, token, endpoint, secret, flags)
                2 -> NullMixpanelTracker(type, token, endpoint, secret, flags)
                3 -> {
                    // Type 3 needs a non-empty endpoint because that subclass takes a non-null
                    // endpoint; a null or "" endpoint yields no provider.
                    if(endpoint.isNullOrEmpty()) null
                    else RenreriaAnalyticsEvent(type, token, endpoint, secret, flags)
                }
                else -> null
            }

            event?.let {
                if (!it.isTransient()) {
                    cache[type] = it
                }
            }
            return event
        }
    }
}

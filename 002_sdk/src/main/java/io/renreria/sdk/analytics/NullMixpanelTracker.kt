package io.renreria.sdk.analytics

/**
 * No-operation implementation of [AnalyticsEvent].
 *
 * All [track] calls are silently ignored; [flush] immediately signals `"in_work"` without
 * making any network I/O.
 *
 * @param type Ignored; `null` is passed to [AnalyticsEvent] instead.
 * @param token Passed on to [AnalyticsEvent].
 * @param apiUrl Passed on to [AnalyticsEvent].
 * @param secret Passed on to [AnalyticsEvent].
 * @param channels Passed on to [AnalyticsEvent].
 */
class NullMixpanelTracker(
    type: Int,
    token: String,
    apiUrl: String?,
    secret: String?,
    channels: Set<EventChannel>?
) : AnalyticsEvent(null, token, apiUrl, secret, channels) {

    /** Silently discards the event without any side effects. */
    override fun track(event: String?, properties: Map<String, Any?>?) {

    }

    /** Immediately signals `"in_work"` to [onResult] without making a network call. */
    override fun flush(onResult: (String) -> Unit) {
        // This reports "in_work" rather than success or failure, so callers can tell no send
        // happened. The callback runs synchronously on the caller's thread.
        onResult("in_work")
    }
}

package io.renreria.sdk.analytics.db

/**
 * One stored log row without its group.
 */
data class LogModel(var body: String, var event: String)

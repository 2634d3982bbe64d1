package io.renreria.sdk.analytics.db

/**
 * One stored log row without its group; rowId tells which row it was read from.
 */
data class LogModel(var body: String, var event: String, var rowId: Long = 0)

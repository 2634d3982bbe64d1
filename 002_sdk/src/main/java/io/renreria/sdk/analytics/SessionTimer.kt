/*
 * Measures whole seconds since startTime, a shared epoch-millisecond value set by callers; until
 * it is set, elapsed time is 0.0.
 */
package io.renreria.sdk.analytics

internal class SessionTimer {

    companion object {
        var startTime: Long? = null

        fun getElapsedSeconds(): Double {
            val now = System.currentTimeMillis()
            if (startTime == null) {
                return 0.0
            }
            val start = startTime ?: return 0.0
            val diff = now - start
            // Integer division truncates before conversion, so 1999 ms gives 1.0.
            return (diff / 1000).toDouble()
        }
    }
}

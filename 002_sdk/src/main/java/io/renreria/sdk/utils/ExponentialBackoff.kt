/*
 * Schedules retries whose delay doubles with each failed attempt, up to a cap. Every reschedule
 * starts a new RetryTimer and bumps the generation, so only the newest timer calls completion.
 */
package io.renreria.sdk.utils

import kotlin.math.min
import kotlin.math.pow

internal class ExponentialBackoff(val completion: () -> Unit) {

    var delay: Double = 0.0
        private set
    private var attempts = 0
    private val maxExponent = 6
    private var timer: RetryTimer? = null
    private var generation = 0

    fun resetAttempts() {
        attempts = 0
    }

    fun reschedule(reset: Boolean) {
        if (reset) {
            resetBackoff()
        } else {
            incrementBackoff()
        }
    }

    private fun incrementBackoff() {
        attempts += 1
        // Delay in seconds is 2^min(6, attempts): attempt 1 gives 2, attempt 3 gives 8, and
        // attempt 6 or later gives 64.
        delay = 2.toDouble().pow(min(maxExponent, attempts).toDouble())
        generation += 1
        startTimer(generation)
    }

    private fun resetBackoff() {
        attempts = 0
        // A reset waits the capped 64 seconds and restarts the attempt count.
        delay = 2.toDouble().pow(maxExponent)
        generation += 1
        startTimer(generation)
    }

    /**
     * Cancels only the latest timer; older ones are silenced by the generation check.
     */
    fun cancelTimer() {
        timer?.timer?.cancel()
    }

    // Only the most recently started timer triggers the completion
    private fun startTimer(generation: Int) {
        timer = RetryTimer(delay, completion = {
            if (generation == this.generation) {
                completion()
            }
        })
    }
}

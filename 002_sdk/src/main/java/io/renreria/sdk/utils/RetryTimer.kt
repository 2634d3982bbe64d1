/*
 * Runs a one-shot countdown of durationSeconds that starts as soon as the object is built. When it
 * ends, it calls completion with itself unless deactivated first.
 */
package io.renreria.sdk.utils

import android.os.CountDownTimer

class RetryTimer(
    val durationSeconds: Double,
    val completion: (RetryTimer) -> Unit
) {

    var timer: CountDownTimer? = null
    var active = true

    fun cancelTimer() {
        timer?.cancel()
    }

    fun deactivate() {
        active = false
    }

    fun startCountdown() {
        // The interval equals the total duration, so ticks do no work; 1.5 seconds becomes 1500 ms
        // for both.
        timer = object : CountDownTimer(
            (durationSeconds * 1000).toLong(),
            (durationSeconds * 1000).toLong()
        ) {
            override fun onTick(millisUntilFinished: Long) {
                // No action needed on tick
            }

            override fun onFinish() {
                if (active) {
                    completion(this@RetryTimer)
                }
            }
        }.start()
    }

    init {
        startCountdown()
    }
}

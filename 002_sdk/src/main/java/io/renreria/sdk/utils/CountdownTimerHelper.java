/*
 * Builds an Android CountDownTimer that runs the onFinished callback once the given duration has
 * elapsed.
 */
package io.renreria.sdk.utils;

import android.os.CountDownTimer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CountdownTimerHelper {
    @Nullable
    public Function0<Unit> onFinished;

    @Nullable
    public final Function0<Unit> getOnFinished() {
        return this.onFinished;
    }

    public final void setOnFinished(@Nullable Function0<Unit> onFinished) {
        this.onFinished = onFinished;
    }

    @NotNull
    public final CountDownTimer createTimer(double durationInSeconds) {
        // Seconds are scaled to milliseconds and truncated toward zero: 1.5 gives 1500, and 0.0005
        // gives 0.
        long durationInMilliseconds = (long) (durationInSeconds * 1000);

        // The tick interval equals the total duration, so onTick has nothing to do; the returned
        // timer runs only after the caller calls start on it.
        return new CountDownTimer(durationInMilliseconds, durationInMilliseconds) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The callback is read when the timer finishes, so one set after createTimer still
                // fires, and a null callback is skipped.
                Function0 onFinish = getOnFinished();

                if (onFinish != null) {
                    onFinish.invoke();
                }
            }
        };
    }
}

/*
 * Keeps one optional success-or-error callback that can be replaced, invoked or cleared.
 */
package io.renreria.sdk.utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.Nullable;

public final class ResultCallbackHolder {
    @Nullable
    public Function2<? super Boolean, ? super Error, Unit> callback;

    public ResultCallbackHolder(@Nullable Function2<? super Boolean, ? super Error, Unit> callback) {
        this.callback = callback;
    }

    @Nullable
    public final Function2<Boolean, Error, Unit> getCallback() {
        // Casts the wildcard-typed field to Function2<Boolean, Error, Unit>, which is an unchecked
        // cast.
        return (Function2) this.callback;
    }

    public final void setCallback(@Nullable Function2<? super Boolean, ? super Error, Unit> callback) {
        this.callback = callback;
    }

    /**
     * Does nothing when no callback is set or after clearCallback, so callers need no null check.
     */
    public final void invokeCallback(boolean success, @Nullable Error error) {
        if (this.callback != null) {
            this.callback.invoke(success, error);
        }
    }

    /**
     * After this, later invokeCallback calls no longer reach the old callback.
     */
    public final void clearCallback() {
        this.callback = null;
    }
}

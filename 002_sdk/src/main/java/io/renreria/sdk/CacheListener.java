/*
 * Callback invoked when caching of an ad finishes, taking the AdInfo and a possibly null Error.
 */
package io.renreria.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CacheListener {
    void finishCaching(@NotNull AdInfo adInfo, @Nullable Error error);

    /**
     * A WeakReference lets the Activity be garbage-collected while a listener still refers to it.
     */
    @NotNull
    WeakReference<Activity> getActivity();
}

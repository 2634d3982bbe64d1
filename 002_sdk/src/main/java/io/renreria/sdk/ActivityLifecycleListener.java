/*
 * Callback contract for Activity lifecycle events: resume, pause and destroy, each receiving a
 * non-null Activity.
 */
package io.renreria.sdk;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

public interface ActivityLifecycleListener {
    void onResume(@NotNull Activity activity);

    void onPause(@NotNull Activity activity);

    void onDestroy(@NotNull Activity activity);
}

/*
 * Ad contract that adds an expiry check, presentation and teardown to the adapter operations it
 * inherits.
 */
package io.renreria.sdk.mediation;

import android.app.Activity;

import io.renreria.sdk.AdInfo;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.Nullable;

/**
 * Inherits MediationAdapter's contract on top of expiry, showing and destroying.
 */
public interface MediationAd extends MediationAdapter {

    boolean isExpired();

    /**
     * The activity arrives as a weak reference, so holding it here does not keep the activity from
     * being garbage-collected; result takes an Object, a Boolean and an Error.
     */
    void show(
            @Nullable WeakReference<Activity> activity,
            @Nullable Object context,
            @Nullable AdInfo adSectionInfo,
            @Nullable Function3<Object, ? super Boolean, ? super Error, Unit> result
    );

    void destroy();
}

package io.renreria.sdk.mediation;

import android.app.Activity;

import io.renreria.sdk.AdFormat;
import io.renreria.sdk.AdInfo;
import io.renreria.sdk.bid.RenreriaBid;
import io.renreria.sdk.cache.CachePolicy;
import io.renreria.sdk.utils.RetryTimer;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementers must return non-null name and slug; format, bid and consent may be null.
 */
public interface MediationAdapter {
    @NotNull
    String name();

    @NotNull
    String slug();

    @Nullable
    AdFormat getFormat();

    double getPrice();

    @Nullable
    RenreriaBid getBid();

    @Nullable
    Boolean getInAppBiddingFlag();

    @NotNull
    CachePolicy cachePolicy();

    int networkId();

    boolean isAdReady();

    /**
     * The returned RetryTimer may be null; the callback is typed on a RenreriaBid and an Error.
     */
    @Nullable
    RetryTimer requestBid(
            double timeout,
            @NotNull Function2<? super RenreriaBid, ? super Error, Unit> callback
    );

    /**
     * Context, activity, bid and section info may all be null; only the callback is annotated
     * non-null.
     */
    void loadAd(
            double timeout,
            @Nullable Object context,
            @Nullable WeakReference<Activity> activity,
            @Nullable RenreriaBid bid,
            @Nullable AdInfo adSectionInfo,
            @NotNull Function3<Object, ? super String, ? super Error, Unit> callback
    );
}

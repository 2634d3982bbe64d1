/*
 * Contract for an ad format. It returns a nullable current format string, a non-null name and
 * slug, and boolean checks for interstitial, rewarded and three banner sizes.
 */
package io.renreria.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdFormatProtocol {

    @Nullable
    String currentFormat();

    @NotNull
    String name();

    @NotNull
    String slug();

    boolean isInterstitial();

    boolean isRewarded();

    boolean isBanner_320x50();

    boolean isBanner_300x250();

    boolean isBanner_728x90();
}

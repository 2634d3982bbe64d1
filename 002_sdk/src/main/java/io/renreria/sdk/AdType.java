/*
 * Format identifier strings: individual kinds (interstitial, rewarded, three banner sizes, video,
 * VAST), two broader full-screen and banner values, and an unknown value.
 */
package io.renreria.sdk;

import org.jetbrains.annotations.NotNull;

public final class AdType {
    @NotNull
    public static final String FORMAT_INTERSTITIAL = "interstitial";
    @NotNull
    public static final String FORMAT_REWARDED = "rewarded";
    /**
     * Each banner identifier carries its width and height in the string, so every size is a
     * separate format value rather than one banner format with a size field.
     */
    @NotNull
    public static final String FORMAT_BANNER_320X50 = "banner_320x50";
    @NotNull
    public static final String FORMAT_BANNER_300X250 = "banner_300x250";
    @NotNull
    public static final String FORMAT_BANNER_728X90 = "banner_728x90";
    @NotNull
    public static final String FORMAT_VIDEO = "video";
    @NotNull
    public static final String FORMAT_VAST = "vast";
    @NotNull
    public static final String FORMAT_FULL_SCREEN = "full_screen_ads";
    @NotNull
    public static final String FORMAT_BANNER = "banner_ads";
    @NotNull
    public static final String FORMAT_UNKNOWN = "unknown";
}

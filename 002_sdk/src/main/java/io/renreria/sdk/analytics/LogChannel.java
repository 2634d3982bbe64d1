package io.renreria.sdk.analytics;

import org.jetbrains.annotations.NotNull;

/**
 * Channel names as string constants, which are inlined into callers at compile time.
 */
public final class LogChannel {
    @NotNull
    public static final String MAIN = "main";
    @NotNull
    public static final String VERBOSE = "verbose";
}

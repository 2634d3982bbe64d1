package io.renreria.sdk.analytics;

import org.jetbrains.annotations.NotNull;

public final class LogFormat {
    @NotNull
    public static final String SEPARATOR = ":  ";

    /**
     * Returns the same constant as SEPARATOR: a colon followed by two spaces.
     */
    @NotNull
    public static final String getSeparator() {
        return SEPARATOR;
    }
}

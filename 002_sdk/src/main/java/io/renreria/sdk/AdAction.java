/*
 * String constants naming ad actions (hide, refresh, auto-refresh), plus a refresh interval held
 * as the double 30.0.
 */
package io.renreria.sdk;

import org.jetbrains.annotations.NotNull;

public final class AdAction {
    @NotNull
    public static final String HIDE = "hide";
    @NotNull
    public static final String REFRESH = "refresh";
    @NotNull
    public static final String AUTO_REFRESH = "autorefresh";
    public static final double REFRESH_INTERVAL = 30.0d;
}

package io.renreria.sdk.analytics;

import org.jetbrains.annotations.NotNull;

/**
 * Send states as string constants, which are compared by value and inlined into callers.
 */
public final class LogSendState {
    @NotNull
    public static final String SUCCESS = "send_log_success";
    @NotNull
    public static final String FAILURE = "send_log_failure";
    @NotNull
    public static final String IN_WORK = "in_work";
}

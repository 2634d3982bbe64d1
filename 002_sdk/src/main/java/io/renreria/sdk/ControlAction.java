/*
 * String constants for control commands: resume, stop, network start and activity control. As
 * static final String literals, they are compile-time constants inlined into callers.
 */
package io.renreria.sdk;

import org.jetbrains.annotations.NotNull;

public final class ControlAction {
    @NotNull
    public static final String RESUME = "resume";
    @NotNull
    public static final String STOP = "stop";
    @NotNull
    public static final String NETWORK_START = "network_start";
    @NotNull
    public static final String ACTIVITY_CONTROL = "activity_control";
}

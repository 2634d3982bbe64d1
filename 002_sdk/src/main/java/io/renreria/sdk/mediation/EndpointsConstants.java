/*
 * Constant keys under which an API URL, its stored timestamp and its reset interval are kept, plus
 * a default interval value.
 */
package io.renreria.sdk.mediation;

import org.jetbrains.annotations.NotNull;

public final class EndpointsConstants {

    @NotNull
    public static final String resetIntervalKey = "BIDEndpoints_apiURL_resetInterval";
    @NotNull
    public static final String storedTimestampKey = "BIDEndpoints_apiURL_storedTimestamp";
    @NotNull
    public static final String apiUrlKey = "BIDEndpoints_apiURL";
    public static final int defaultResetInterval = 300;
}

/*
 * Enum of two session tracker kinds, load and show. Both are exposed through a Kotlin EnumEntries
 * list built in the static initializer.
 */
package io.renreria.sdk.analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SessionTrackerType {
    BIDSessionTrackerType_Load,
    BIDSessionTrackerType_Show;

    @NotNull
    public static final EnumEntries $ENTRIES;

    static {
        SessionTrackerType[] values = createValues();
        $ENTRIES = EnumEntriesKt.enumEntries(values);
    }

    @NotNull
    public static EnumEntries<SessionTrackerType> getEntries() {
        return $ENTRIES;
    }

    /**
     * Builds a new array on every call, so callers can modify it without affecting the enum or its
     * entries.
     */
    public static final SessionTrackerType[] createValues() {
        return new SessionTrackerType[]{BIDSessionTrackerType_Load, BIDSessionTrackerType_Show};
    }

}

/*
 * Enum of ad events covering cancel, three skip cases, cache retrieval, load, show and click. A
 * Kotlin EnumEntries view is built once in the static initializer.
 */
package io.renreria.sdk.analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AdEvent {
    Cancel,
    SkipAll,
    SkipAdReady,
    SkipNotCacheable,
    GetFromCache,
    Load,
    Show,
    Click;

    @NotNull
    public static final EnumEntries $ENTRIES;

    static {
        // createValues lists the constants in declaration order, so the entries keep ordinal
        // order.
        AdEvent[] values = createValues();
        $ENTRIES = EnumEntriesKt.enumEntries(values);
    }

    @NotNull
    public static EnumEntries<AdEvent> getEntries() {
        return $ENTRIES;
    }

    public static final AdEvent[] createValues() {
        return new AdEvent[]{Cancel, SkipAll, SkipAdReady, SkipNotCacheable, GetFromCache, Load, Show, Click};
    }

}

/*
 * Single-method callback delivering a non-null result typed only as Object, so receivers must cast
 * it.
 */
package io.renreria.sdk.adapters;

import org.jetbrains.annotations.NotNull;

public interface AdapterCallback {
    void onResult(@NotNull Object result);
}

/*
 * Callback interface whose one method is handed a non-null Waterfall on a state change.
 */
package io.renreria.sdk.mediation;

import org.jetbrains.annotations.NotNull;

public interface AdapterStateListener {
    void onStateChange(@NotNull Waterfall waterfall);
}

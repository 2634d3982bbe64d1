/*
 * Single-method callback that receives a non-null text message.
 */
package io.renreria.sdk;

import org.jetbrains.annotations.NotNull;

public interface MessageListener {
    void onMessage(@NotNull String message);
}

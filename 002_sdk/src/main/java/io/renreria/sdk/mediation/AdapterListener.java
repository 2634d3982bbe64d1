/*
 * Callback interface whose one method receives a non-null NetworkMediator on an ad event.
 */
package io.renreria.sdk.mediation;

import org.jetbrains.annotations.NotNull;

public interface AdapterListener {
    void onAdEvent(@NotNull NetworkMediator mediator);
}

/*
 * Holds a single entry point, reportError, which accepts a possibly null Error.
 */
package io.renreria.sdk.logs;

import org.jetbrains.annotations.Nullable;

public final class ErrorReporter {

    public final void reportError(@Nullable Error error) {
    }
}

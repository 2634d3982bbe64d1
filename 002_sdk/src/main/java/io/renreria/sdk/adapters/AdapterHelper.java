/*
 * Final class with no members; it cannot be subclassed.
 */
package io.renreria.sdk.adapters;

public final class AdapterHelper {
}

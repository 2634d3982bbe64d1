/*
 * Declares an empty final AdapterRegistry class with no members.
 */
package io.renreria.sdk.mediation;

public final class AdapterRegistry {
}

/*
 * Declares an empty final AdapterFactory class with no members.
 */
package io.renreria.sdk.mediation;

public final class AdapterFactory {
}
